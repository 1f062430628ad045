package com.wb.analytics

/**
 * Every method takes a nullable placement name. Implementations decide what a null name means.
 */
abstract class PromotionProvider : BaseSDK() {
    /**
     * Checks if a promotion is ready to be shown.
     * @param promotionName The placement name
     */
    abstract fun isPromotionReady(promotionName: String?): Boolean

    /**
     * Loads a promotion, if one is available
     * @param promotionName The placement name
     */
    abstract fun loadPromotion(promotionName: String?, x: Float, y: Float, w: Float, h: Float)

    /**
     * Loads a promotion, if one is available
     * @param promotionName The placement name
     */
    abstract fun loadPromotion(promotionName: String?)

    /**
     * Display a promotion, if one is available
     * @param promotionName The placement name
     */
    abstract fun showPromotion(promotionName: String?)

    /**
     * Ends a promotion, if one is showing
     * @param promotionName The placement name
     */
    abstract fun endPromotion(promotionName: String?)
}
