package com.dornetec.simcdu.ui.cdu

import com.dornetec.simcdu.core.Pt

/** Screw positions for the COM-only RCP panel, in panel pixels. */
internal val COM_ONLY_SCREWS = listOf(
    Pt(213.0, 223.0), Pt(609.0, 223.0),
    Pt(213.0, 404.0), Pt(609.0, 404.0),
    Pt(425.0, 37.0), Pt(531.0, 37.0),
    Pt(662.0, 398.0),
)
