package com.wb.analytics

/** This is describing what the age gate *MANAGER* will do, not what we think we need to do. */
enum class AgeGateStatus {
    Unknown,
    Unavailable,
    /**
     * AgeGateV1 uses this while no passed flag is saved.
     */
    NeedInfo,
    Passed,
    Failed
}
