/*
 * Consent categories; each name becomes its key in stringConsents, and valueOfIgnoreCase maps
 * strings back case-insensitively.
 */
package com.wb.analytics.consent

@Suppress("kotlin:S1192")
enum class ConsentType {
    Functional,
    Performance,
    Targeting,
    Sell_Or_Share,
    IAB2V2_1,
    IAB2V2_2,
    IAB2V2_3,
    IAB2V2_4,
    IAB2V2_5,
    IAB2V2_6,
    IAB2V2_7,
    IAB2V2_8,
    IAB2V2_9,
    IAB2V2_10,
    IAB2V2_11,
    ISP2V2_1,
    ISP2V2_2,
    ISP2V2_3,
    IFE2V2_1,
    IFE2V2_2,
    IFE2V2_3,
    ISF2V2_1,
    ISF2V2_2,
}
