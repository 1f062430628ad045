/*
 * Defines the consent states, each printed as a lowercase label, and turns stored names back into
 * a state.
 */
package com.salesforce.marketingcloud.cdp.consent

import com.salesforce.marketingcloud.cdp.logging.CdpLogger

enum class Consent {

  OPT_IN {
    override fun toString(): String {
      return "opt_in"
    }
  },
  OPT_OUT {
    override fun toString(): String {
      return "opt_out"
    }
  },
  PENDING {
    override fun toString(): String {
      return "pending"
    }
  };

  companion object {
    internal fun fromString(name: String?): Consent {
      // Matches enum names such as "OPT_IN", not the lowercase labels. Null, "PENDING" and any
      // other value log a warning and yield PENDING.
      return when (name) {
        OPT_IN.name -> OPT_IN
        OPT_OUT.name -> OPT_OUT
        else -> {
          CdpLogger.w("~!Consent") { "Unrecognized consent value. Defaulting to PENDING." }
          PENDING
        }
      }
    }
  }
}
