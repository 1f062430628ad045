package com.wb.analytics

import com.wb.analytics.playernetwork.AgeCategoryRequest
import com.wb.util.Log
import com.wb.util.runWithBackoff
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * AgeGate.V2 is a manager that resolves the user's age group from the country, region and
 * age thresholds returned by the player network, together with the age supplied by the client.
 * The resolved group is compared against the required age group to decide whether the age
 * gate passes or fails.
 */
class AgeGateV2 : BaseAgeGate(), CoroutineScope by CoroutineScope(SupervisorJob()) {

	/**
	 * These keys name saved properties, so renaming one orphans values already stored under the
	 * old name.
	 */
	companion object {
		private object Keys {
			const val THRESHOLD = "threshold"
			const val AGE = "age"
			const val AGE_GROUP = "age_group"
			const val RESOLVE_TIME = "resolve_time"
			const val RESOLVE_BEHAVIOR = "resolve_behavior"

			const val METADATA_TEEN_THRESHOLD = "teen_threshold"
			const val METADATA_ADULT_THRESHOLD = "adult_threshold"
			const val METADATA_RESOLVED_COUNTRY = "country"
			const val METADATA_RESOLVED_REGION = "region"
			const val METADATA_OVERRIDE_COUNTRY = "override_country"
			const val METADATA_OVERRIDE_REGION = "override_region"
		}
	}

	/**
	 * The different age groups handled by the age gate
	 */
	enum class AgeGroup { UNKNOWN, CHILD, TEEN, ADULT }

	override val name: String = "agegate_v2"
	override val ageGateRequirement: BaseSDK.AgeGateRequirement = BaseSDK.AgeGateRequirement.NONE
	override val displayName: String = "AgeGate.V2 Manager"

	/**
	 * These defaults apply when the config values are missing or invalid.
	 */
	private var defaultBehavior: Behavior = Behavior.COLLECT
	private val overrideLocations = HashMap<String, Behavior>()
	private var requiredAgeGroup: AgeGroup = AgeGroup.ADULT
	private var currentAgeGroup: AgeGroup = AgeGroup.UNKNOWN

	internal lateinit var playerNetworkUrl: String
	internal lateinit var playerNetworkApiKey: String
	/**
	 * 0 means the query is not delayed.
	 */
	internal var playerNetworkDelayMs: Long = 0

	private var invalidateTimeMs: Long = 0L

	private var currentAge: Int = 0

	override suspend fun init(info: SDKInitInfo, config: Map<String, JsonElement>) {
		super.init(info, config)

		playerNetworkUrl = config.getStringValue("player_network_url", "")
		playerNetworkApiKey = config.getStringValue("player_network_api_key", "")
		playerNetworkDelayMs = config.getLongValue("player_network_delay_ms", 0)

		// Get the gate that is required to continue
		val requiredGateName = config.getStringValue("required_age_group", "adult").uppercase()
		try {
			// valueOf is case-sensitive, which is why the configured name is uppercased first.
			requiredAgeGroup = AgeGroup.valueOf(requiredGateName)
		} catch (ignored: IllegalArgumentException) {
			log.error { "$requiredGateName is not a valid gate requirement, defaulting to $requiredAgeGroup" }
		}

		// Get the player network request info
		if (playerNetworkUrl.isEmpty() || playerNetworkApiKey.isEmpty()) {
			log.error { "missing player network configuration" }
		}

		// Get the invalidation timestamp.  This is in seconds but needs to be compared
		// against a timestamp in milliseconds.  Any timestamp of 0 or missing will be ignored
		invalidateTimeMs = config.getLongValue("invalidate_timestamp", 0L) * 1000
		// A missing, zero or negative timestamp leaves invalidation off.
		if (invalidateTimeMs > 0) {
			log.info { "Invalidate timestamp found, invalidating any age gate set before $invalidateTimeMs" }
		}

		// Read the default behavior.  This will apply unless there is a country override
		val behaviorName = config.getStringValue("default_behavior", "collect").uppercase()
		try {
			defaultBehavior = Behavior.valueOf(behaviorName)
		} catch (ignored: IllegalArgumentException) {
			log.error {  "$behaviorName is not a valid behavior, defaulting to $defaultBehavior" }
		}

		// This map contains an exception to the default behavior.  For example
		// some regions may use notice vs others using collect
		val behaviorOverride = try {
			// A missing key gives null. A value that is not a JSON object throws
			// IllegalArgumentException.
			config["override_locations"]?.jsonObject
		} catch (e: IllegalArgumentException) {
			log.error { "Invalid override_locations map. Ignoring" }
			null
		}

		behaviorOverride?.forEach { (locationName, newBehavior) ->
			// Normalize the country / region name
			val location = locationName.uppercase()
			val behaviorString = newBehavior.jsonPrimitive.content.uppercase()

			try {
				val b = Behavior.valueOf(behaviorString)
				overrideLocations[location] = b
				log.debug { "Found override location $location -> $b" }
			} catch (ignored: IllegalArgumentException) {
				log.error { "Invalid override location behavior $location -> $behaviorString. Using default $defaultBehavior" }
			}
		}

		// If we need to get new metadata, then do that.  Otherwise, we can assume we
		// just use what we have
		if (needsNewMetadata()) {
			// init does not wait for the network. The gate resolves later, from updateMetadata.
			launch { queryMetadata() }
		}
		else {
			startResolve(false)
		}
	}

	override suspend fun shutdown() {
		// Stops a metadata query still retrying; the scope stays usable for the next init.
		coroutineContext.cancelChildren()
	}

	/**
	 * Check to see if new metadata is needed or not before resolving the age gate.  The
	 * metadata contains the country and region of the user and the teen and adult age
	 * thresholds.  If this information is missing or overridden, then that data must be
	 * downloaded again.
	 */
	private fun needsNewMetadata(): Boolean {
		// check the resolve time for validity.
		val resolveTime = getSavedProperty(Keys.RESOLVE_TIME, 0L)
		// A resolve time of 0 means nothing was resolved yet; that case is left to the metadata
		// checks below. Because the test is >=, a resolve stamped exactly at the invalidate time
		// is also invalidated.
		if (resolveTime != 0L && invalidateTimeMs >= resolveTime) {
			log.info { "invalidating age gate due to time $invalidateTimeMs > $resolveTime" }
			return true
		}

		log.info { "Resolve time is not invalidated: $resolveTime" }

		// Check for validity of the stored metadata and for any overrides
		return if (getSavedProperty(Keys.METADATA_TEEN_THRESHOLD, 0) == 0 ||
			getSavedProperty(Keys.METADATA_ADULT_THRESHOLD, 0) == 0 ||
			getSavedProperty(Keys.METADATA_RESOLVED_COUNTRY, "") == "" ||
			getSavedProperty(Keys.METADATA_RESOLVED_REGION, "") == "" ||
			getSavedProperty(Keys.METADATA_OVERRIDE_COUNTRY, "") != "" ||
			getSavedProperty(Keys.METADATA_OVERRIDE_REGION, "") != ""
		) {
			log.info { "missing metadata, need to query player network" }
			true
		} else {
			log.info { "existing metadata is current" }
			false
		}
	}

	/**
	 * If we need new metadata, this function is called to get it from the player
	 * network server and create a new call to resolve the age gate once the
	 * metadata is available.
	 */
	private suspend fun queryMetadata() {
		// coroutineScope makes queryMetadata suspend until the inner launch, including all
		// retries, has finished.
		coroutineScope {
			launch {
				// If configured to slow down the call to player network, then do so now.
				if (playerNetworkDelayMs > 0) {
					log.info { "Artificially delaying player network call by $playerNetworkDelayMs ms" }
					delay(playerNetworkDelayMs)
				}
				// normalize the packet data and submit the request
				val overrideCountry = getSavedProperty(Keys.METADATA_OVERRIDE_COUNTRY, "")
				val overrideRegion = getSavedProperty(Keys.METADATA_OVERRIDE_REGION, "")
				val request = AgeCategoryRequest(
					log,
					playerNetworkUrl,
					playerNetworkApiKey,
					version,
					overrideCountry,
					overrideRegion
				)

				// Retry the query with a backoff time between 100ms and 60 seconds
				runWithBackoff(Int.MAX_VALUE, 0L, 100L, 60000L, log, Log.Level.ERROR) {
					val response = request.query()
					updateMetadata(response)
				}
			}
		}
	}

	/**
	 * Store resolved information and, once it is all stored, start the process of resolving the age
	 * gate itself.
	 */
	private fun updateMetadata(md: AgeCategoryRequest.Response) {
		log.info { "got metadata: country = ${md.location.country}" }
		val cc = md.location.country.uppercase()
		updateSavedProperty(Keys.METADATA_RESOLVED_COUNTRY, cc)
		log.info { "got metadata: region = ${md.location.territory}" }
		val region = md.location.territory.uppercase()
		updateSavedProperty(Keys.METADATA_RESOLVED_REGION, region)
		log.info { "got metadata: teen age threshold = ${md.teenThreshold}" }
		updateSavedProperty(Keys.METADATA_TEEN_THRESHOLD, md.teenThreshold)
		log.info { "got metadata: adult age threshold = ${md.adultThreshold}" }
		updateSavedProperty(Keys.METADATA_ADULT_THRESHOLD, md.adultThreshold)

		// Nothing is resolved yet so just start the resolve process again so that
		// the next calls will actually resolve
		startResolve(true)
	}

	/**
	 * This is called internally to reset variables and start the resolve process
	 * such that the age gate ends up in a good state.
	 */
	private fun startResolve(force: Boolean) {
		log.info { "Starting resolve: force = $force" }
		// A saved override takes precedence over the resolved value. The fallbacks apply only when
		// neither is saved.
		ageGateCountry = getOverrideProperty(Keys.METADATA_RESOLVED_COUNTRY, Keys.METADATA_OVERRIDE_COUNTRY, "ZZ")
		ageGateRegion = getOverrideProperty(Keys.METADATA_RESOLVED_REGION, Keys.METADATA_OVERRIDE_REGION, "ZZ-ZZ")
		log.info { "using country $ageGateCountry and region $ageGateRegion" }

		// Set default behavior and then check region overrides
		ageGateBehavior = defaultBehavior
		// The region is checked before the country, so a region override wins. Both sides are
		// uppercase: override keys are uppercased when read, and resolved locations are uppercased
		// when stored.
		if (overrideLocations.containsKey(ageGateRegion)) {
			ageGateBehavior = overrideLocations[ageGateRegion]!!
			log.info { "using behavior $ageGateBehavior due to region override" }
		}
		else if (overrideLocations.containsKey(ageGateCountry)) {
			ageGateBehavior = overrideLocations[ageGateCountry]!!
			log.info { "using behavior $ageGateBehavior due to country override" }
		}
		else {
			log.info { "using default behavior $ageGateBehavior" }
		}

		// Check to see if we have a saved age group.
		val ageGroupString = getSavedProperty(Keys.AGE_GROUP, AgeGroup.UNKNOWN.toString())
		var savedAgeGroup = AgeGroup.UNKNOWN
		try {
			savedAgeGroup = AgeGroup.valueOf(ageGroupString)
		}
		catch(e: IllegalArgumentException) {
			log.error { "invalid age group saved: $ageGroupString" }
		}

		// Check to see if have a saved ageBehavior
		val ageBehaviorString = getSavedProperty(Keys.RESOLVE_BEHAVIOR, Behavior.NONE.toString())
		var savedBehavior = Behavior.NONE
		try {
			savedBehavior = Behavior.valueOf(ageBehaviorString)
		}
		catch(e: IllegalArgumentException) {
			log.error { "invalid behavior saved: $ageBehaviorString" }
		}

		// if we have a saved age group and it matches the current behavior, then
		// use it and you are done.
		currentAge = getSavedProperty(Keys.AGE, 0)
		// This is the threshold of the required group. It is 0 when the required group is CHILD or
		// UNKNOWN.
		val threshold = getThreshold()
		ageGateThreshold = threshold

		// If the behavior is AUTOSET, then force the gate to the required age group, and store all
		// the results into the saved properties.
		if (ageGateBehavior == Behavior.AUTOSET) {
			// AUTOSET stores age 0 and threshold 0. If a later start uses a different behavior,
			// the saved behavior no longer matches, and with age 0 the status drops to NeedInfo.
			completeResolve(requiredAgeGroup, 0, ageGateBehavior, 0)
		}
		else if (savedAgeGroup == AgeGroup.UNKNOWN || savedBehavior != ageGateBehavior) {
			// If we have a stored age, then we can use it, but we
			// need to recalculate the age group
			if (currentAge != 0) {
				// setAge recalculates the group from the current thresholds and saves the result
				// under the current behavior.
				setAge(currentAge)
			}
			else {
				// We cannot assume that the age gate has passed so we need to wait for the caller to tell us the age.
				ageGateStatus = AgeGateStatus.NeedInfo
				log.info { "no age stored yet, waiting for client" }
			}
		}

		// We have valid age data so we can use it to resolve the age gate
		else {
			// recalculate the age group based on the current threshold
			completeResolve(calculateAgeGroup(currentAge), currentAge, ageGateBehavior, threshold)
		}
	}

	/**
	 * Based on the information in the saved metadata store, calculate what age group
	 * the age results in.
	 */
	private fun calculateAgeGroup(age: Int) : AgeGroup {
		// Calculate the age group using the calculated age and the dynamic thresholds
		val metadataTeenAge = getSavedProperty(Keys.METADATA_TEEN_THRESHOLD, 999)
		val metadataAdultAge = getSavedProperty(Keys.METADATA_ADULT_THRESHOLD, 999)
		// The comparisons are strict. With thresholds 13 and 18, age 12 is CHILD, 13 to 17 is
		// TEEN, and 18 is ADULT. When thresholds are missing they default to 999, so every
		// realistic age resolves to CHILD.
		return if (age < metadataTeenAge) AgeGroup.CHILD
			else if (age < metadataAdultAge) AgeGroup.TEEN
			else AgeGroup.ADULT
	}

	/**
	 * Using the information stored for this version of the age gate, return the threshold used to
	 * determine if the age gate passes or fails.
	 */
	private fun getThreshold() : Int {
		return when (requiredAgeGroup) {
			AgeGroup.TEEN -> getSavedProperty(Keys.METADATA_TEEN_THRESHOLD, 999)
			AgeGroup.ADULT -> getSavedProperty(Keys.METADATA_ADULT_THRESHOLD, 999)
			else -> 0
		}
	}

	/**
	 * There are multiple locations where the age group is resolved, and each requires the exact same
	 * code to store the results and adjust the age gate fields.
	 */
	private fun completeResolve(ageGroup: AgeGroup, age: Int, resolveBehavior: Behavior, resolveThreshold: Int) {
		// Store the resolved values so they can be reused on the next start
		log.info { "calculated age group $ageGroup from $age using threshold $resolveThreshold and behavior $resolveBehavior" }
		updateSavedProperty(Keys.AGE_GROUP, ageGroup.toString())
		updateSavedProperty(Keys.AGE, age)
		updateSavedProperty(Keys.RESOLVE_BEHAVIOR, resolveBehavior.toString())
		updateSavedProperty(Keys.THRESHOLD, resolveThreshold)
		// The resolve time is refreshed on every resolve. needsNewMetadata compares it against
		// invalidateTimeMs on the next start.
		updateSavedProperty(Keys.RESOLVE_TIME, Platform.getTimeMillis())
		completeResolve(ageGroup)
	}

	/**
	 * Use the resolved [ageGroup] to set the age gate status.  The gate passes when the
	 * group is at least the required age group.
	 */
	private fun completeResolve(ageGroup: AgeGroup) {
		currentAgeGroup = ageGroup
		// The ordinal comparison depends on the declaration order UNKNOWN, CHILD, TEEN, ADULT, so
		// reordering AgeGroup changes who passes. UNKNOWN passes only when the required group is
		// also UNKNOWN.
		ageGateStatus = if (currentAgeGroup.ordinal >= requiredAgeGroup.ordinal) AgeGateStatus.Passed else AgeGateStatus.Failed
		log.info { "age gate initialized: $ageGateInitialized" }
		log.info { "age gate passing: $ageGatePassed" }
	}

	/**
	 * This manager does it own age management so do not allow the age gate to be set.
	 */
	override fun setAgeGate(inCountry: String, inThreshold: Int, inPassed: Boolean) {
		log.error { "setAgeGate cannot be used with agegate v2" }
	}

	/**
	 * Store the age and reprocess the age gate to ensure the age group is correct for the age.
	 */
	override fun setAge(age: Int) {
		// The age is not range-checked. An age of 0 is stored as is, and on the next start it
		// counts as no age.
		currentAge = age
		val ageGroup = calculateAgeGroup(currentAge)
		val threshold = getThreshold()
		completeResolve(ageGroup, currentAge, ageGateBehavior, threshold)
	}

	/**
	 * Get an override property.  A property with override can exist for either the country or
	 * region.  The first is the current value of the property while the other is an
	 * override that is used to change the default output.  If the override is present, then it
	 * is used.  Otherwise the default property is used.
	 */
	private fun getOverrideProperty(key: String, overrideKey: String, defaultValue: String) : String {
		// See if we have an override first
		val over = getSavedProperty(overrideKey, "")
		// An empty override counts as absent.
		return if (over != "") over else getSavedProperty(key, defaultValue)
	}

	override fun onDebugControl(message: String, data: Map<String, Any?>) {
		when (message) {
			"agegate_v2.reset_override" -> {
				// Clear out the resolved and override country and region for the manager
				updateSavedProperty(Keys.METADATA_RESOLVED_COUNTRY, "")
				updateSavedProperty(Keys.METADATA_RESOLVED_REGION, "")
				updateSavedProperty(Keys.METADATA_OVERRIDE_COUNTRY, "")
				updateSavedProperty(Keys.METADATA_OVERRIDE_REGION, "")
				// The status stays Unknown until the new query completes and resolves the gate.
				ageGateStatus = AgeGateStatus.Unknown
				launch {
					queryMetadata()
				}
			}

			"agegate_v2.reset_gate" -> {
				// clear out all the metadata and age info for the manager
				updateSavedProperty(Keys.METADATA_RESOLVED_COUNTRY, "")
				updateSavedProperty(Keys.METADATA_RESOLVED_REGION, "")
				// "UNKNOWN" is the enum name, so startResolve reads it back as AgeGroup.UNKNOWN.
				updateSavedProperty(Keys.AGE_GROUP, "UNKNOWN")
				updateSavedProperty(Keys.AGE, 0)
				updateSavedProperty(Keys.METADATA_OVERRIDE_COUNTRY, "")
				updateSavedProperty(Keys.METADATA_OVERRIDE_REGION, "")
				ageGateStatus = AgeGateStatus.Unknown
				launch {
					queryMetadata()
				}
			}

			"agegate_v2.override" -> {
				// Copy the override items from the data items and reset the gate
				val cc: String = data["country"]?.toString()?.uppercase() ?: ""
				val region: String = data["region"]?.toString()?.uppercase() ?: ""
				updateSavedProperty(Keys.METADATA_OVERRIDE_COUNTRY, cc)
				updateSavedProperty(Keys.METADATA_OVERRIDE_REGION, region)
				ageGateStatus = AgeGateStatus.Unknown
				launch {
					// Start the resolve process back over again
					queryMetadata()
				}
			}

			"agegate_v2.invalidate_time" -> {
				// Store a really old time for the resolve time and reset the gate status
				updateSavedProperty(Keys.RESOLVE_TIME, 9999L)
				ageGateStatus = AgeGateStatus.Unknown
			}
		}
	}

	override fun debugInformation(): Map<String, String> {
		val map: HashMap<String, String> = HashMap(super.debugInformation())
		map["age"] = currentAge.toString()
		map["behavior"] = ageGateBehavior.toString()
		map["age_group"] = currentAgeGroup.toString()
		return map
	}

}
