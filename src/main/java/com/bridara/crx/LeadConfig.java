/*
 * Maps each lead scheme to the ordered list of leads it uses, with per-lead flag bytes and display
 * labels, and pushes a chosen selection to the native DSP. Parallel static tables are keyed by
 * enum ordinals: a LeadScheme ordinal picks a lead count, a leadMatrix row and a name, while a
 * LeadId ordinal picks a flag and a label. applyScheme walks a scheme's leads and classifies them
 * into a LeadSystem. Unless only querying, it also stores them in the shared static selectedLeads,
 * noiseParams and currentScheme before calling DspNative. leadLabel reads that shared selection,
 * so it reflects the most recent non-query applyScheme call.
 */
package com.bridara.crx;

import java.util.Arrays;

final class LeadConfig
{
    /**
     * The ordinal of each constant before LEADN indexes leadCountTable, leadMatrix and leadNames,
     * which hold 47 entries each in this declaration order. Inserting or reordering a constant
     * therefore shifts every lookup; e.g. _CABR (ordinal 20) reads count 6, leadMatrix row 20 and
     * the name "Cabrera".
     */
    enum LeadScheme
    {
        _EINTH,
        _GOLD,
        _EIGO,
        _THOR1,
        _THOR2,
        _THOR,
        _FRANK,
        _NEHB,
        _IDOWER,
        _REGRESSION,
        _QUASIORTH,
        _LIN1,
        _LIN2,
        _ALL12,
        /**
         * Its leadMatrix row and leadCountTable count equal those of _ALL12; the two differ only
         * in leadNames and in leadCountTableAlt, which gives 6 here against 12.
         */
        _ALL2X6,
        _LIN12,
        /**
         * Same leadMatrix row and count as _LIN12; it differs only in its name and in
         * leadCountTableAlt (6 against 12).
         */
        _LIN2X6,
        _LINI_II,
        _LIN1_3,
        _LIN4_6,
        _CABR,
        _CABR_TH,
        /**
         * Same leadMatrix row and count as _CABR_TH; it differs only in its name and in
         * leadCountTableAlt (6 against 12).
         */
        _CABR_TH2X6,
        _USER3,
        _USER6,
        _COMP,
        _LIN_EEG6,
        _FRANK_V,
        _SINGLE_I,
        _SINGLE_II,
        _SINGLE_III,
        _SINGLE_AVR,
        _SINGLE_AVL,
        _SINGLE_AVF,
        _SINGLE_V1,
        _SINGLE_V2,
        _SINGLE_V3,
        _SINGLE_V4,
        _SINGLE_V5,
        _SINGLE_V6,
        _SINGLE_VR,
        _SINGLE_X,
        _SINGLE_Y,
        _SINGLE_Z,
        _SINGLE_D,
        _SINGLE_A,
        _SINGLE_J,
        /**
         * Ordinal 47 has no entry in the 47-entry per-scheme tables, so passing LEADN to
         * leadCountOf, leadAt or applyScheme throws ArrayIndexOutOfBoundsException.
         */
        LEADN
    }

    /**
     * Result of applyScheme, picked from the kinds of leads a scheme contains; leadSystemOf maps
     * an ordinal from 0 to 3 back to a constant.
     */
    enum LeadSystem
    {
        EINTHOVEN,
        THORAX,
        FRANK,
        NEHB
    }

    /**
     * The ordinal of each constant indexes leadFlags and leadLabels (50 entries each, in this
     * order), and it is the byte value handed to DspNative.DspLeadParam. applyScheme also
     * classifies leads by contiguous ordinal runs such as LEAD_X..LEAD_Z (13 to 15). Any insertion
     * or reordering must therefore be mirrored in both tables and must keep those runs contiguous.
     */
    private enum LeadId
    {
        LEAD_I,
        LEAD_II,
        LEAD_III,
        LEAD_AVR,
        LEAD_AVL,
        LEAD_AVF,
        LEAD_V1,
        LEAD_V2,
        LEAD_V3,
        LEAD_V4,
        LEAD_V5,
        LEAD_V6,
        LEAD_VR,
        LEAD_X,
        LEAD_Y,
        LEAD_Z,
        LEAD_D,
        LEAD_A,
        LEAD_J,
        LEAD_IDX,
        LEAD_IDY,
        LEAD_IDZ,
        LEAD_RX,
        LEAD_RY,
        LEAD_RZ,
        LEAD_QX,
        LEAD_QY,
        LEAD_QZ,
        LEAD_L,
        LEAD_F,
        /**
         * Ordinal 30 fills slots with no lead. Its flag in leadFlags is 0, and it falls in none of
         * the applyScheme ranges, so it never changes the returned lead system.
         */
        LEAD_NONE,
        LEAD_C1,
        LEAD_C2,
        LEAD_C3,
        LEAD_C4,
        LEAD_C5,
        LEAD_C6,
        LEAD_SEG1,
        LEAD_SEG2,
        LEAD_SEG3,
        LEAD_SEG4,
        LEAD_SEG5,
        LEAD_SEG6,
        LEAD_E1,
        LEAD_E2,
        LEAD_E3,
        LEAD_E4,
        LEAD_E5,
        LEAD_E6,
        /**
         * Last ordinal, 49; only the _FRANK_V row of leadMatrix uses it, and it lies outside every
         * classification range in applyScheme.
         */
        LEAD_VXYZ
    }

    /**
     * Holds the same six leads, in the same order, as the first six slots of the _CABR, _CABR_TH
     * and _CABR_TH2X6 rows of leadMatrix.
     */
    static final LeadId[] limbLeads =
    {
        LeadId.LEAD_AVL,
        LeadId.LEAD_I,
        LeadId.LEAD_VR,
        LeadId.LEAD_II,
        LeadId.LEAD_AVF,
        LeadId.LEAD_III
    };
    /**
     * Per-scheme lead counts in LeadScheme order. They are identical to leadCountTable except for
     * _ALL2X6, _LIN2X6 and _CABR_TH2X6, which read 6 here against 12 there.
     */
    static final byte[] leadCountTableAlt =
    {
        3,
        3,
        6,
        3,
        3,
        6,
        3,
        3,
        3,
        3,
        3,
        6,
        6,
        12,
        6,
        12,
        6,
        3,
        3,
        3,
        6,
        12,
        6,
        3,
        6,
        6,
        6,
        6,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1
    };
    /**
     * Holds 47 bytes, as many as there are LeadScheme constants before LEADN.
     */
    static final byte[] schemeIndex =
    {
        8,
        9,
        0,
        10,
        11,
        1,
        2,
        3,
        4,
        5,
        6,
        0,
        0,
        12,
        13,
        0,
        0,
        0,
        0,
        0,
        7,
        14,
        15,
        16,
        17,
        0,
        0,
        0,
        18,
        19,
        20,
        21,
        22,
        23,
        24,
        25,
        26,
        27,
        28,
        29,
        30,
        31,
        32,
        33,
        34,
        35,
        36
    };
    static final byte[] leadOrder = new byte[]
    {
        1,
        3,
        5,
        2,
        0,
        4,
        6,
        7,
        8,
        9,
        10,
        11,
        2
    };
    /**
     * Display names in LeadScheme order, read by leadName; e.g. index 2 gives "Extremal" for _EIGO
     * and index 40 gives "-aVR" for _SINGLE_VR. There is no entry for LEADN.
     */
    private static final String[] leadNames = new String[]
    {
        "Standard",
        "Unipolar",
        "Extremal",
        "Precordial 1-3",
        "Precordial 4-6",
        "Precordial",
        "Frank",
        "Nehb",
        "Inverse Dower",
        "Regression",
        "Quasi Orthogonal",
        "lin1",
        "lin2",
        "12 Leads",
        "12 Leads (2x6)",
        "lin12",
        "lin2x6",
        "linI_II",
        "lin1-3",
        "lin4-6",
        "Cabrera",
        "Cabrera + Precordial",
        "Cabrera + Precordial (2x6)",
        "user3",
        "user6",
        "comp",
        "eeg6",
        "frankv",
        "I",
        "II",
        "III",
        "aVR",
        "aVL",
        "aVF",
        "V1",
        "V2",
        "V3",
        "V4",
        "V5",
        "V6",
        "-aVR",
        "X (Frank)",
        "Y (Frank)",
        "Z (Frank)",
        "D (Nehb)",
        "A (Nehb)",
        "J (Nehb)"
    };
    /**
     * One flag value per LeadId ordinal, copied into noiseParams for each selected lead. The byte
     * cast there keeps only the low eight bits, so 192 arrives as -64 and 255 as -1. Ordinals 28
     * to 48 (L, F, LEAD_NONE, and the C, SEG and E leads) carry 0.
     */
    private static final int[] leadFlags = new int[]
    {
        128,
        64,
        192,
        192,
        192,
        192,
        224,
        208,
        200,
        196,
        194,
        193,
        192,
        44,
        67,
        62,
        128,
        64,
        192,
        255,
        255,
        255,
        255,
        255,
        255,
        193,
        64,
        208,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        127
    };
    /**
     * One row of twelve slots per scheme, indexed by scheme ordinal; only the first
     * leadCountOf(scheme) slots are read, and every slot past that count is LEAD_NONE. Some
     * counted slots are LEAD_NONE too: _LIN12 and _LIN2X6 count 12 but hold LEAD_NONE in slots 2
     * to 5, and _LINI_II counts 3 with LEAD_NONE in slot 2. leadAt bypasses the _USER3 and _USER6
     * rows.
     */
    private static final LeadId[][] leadMatrix = new LeadId[][]
    {
        {
            LeadId.LEAD_I,
            LeadId.LEAD_II,
            LeadId.LEAD_III,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_AVR,
            LeadId.LEAD_AVL,
            LeadId.LEAD_AVF,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_I,
            LeadId.LEAD_II,
            LeadId.LEAD_III,
            LeadId.LEAD_AVR,
            LeadId.LEAD_AVL,
            LeadId.LEAD_AVF,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_V1,
            LeadId.LEAD_V2,
            LeadId.LEAD_V3,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_V4,
            LeadId.LEAD_V5,
            LeadId.LEAD_V6,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_V1,
            LeadId.LEAD_V2,
            LeadId.LEAD_V3,
            LeadId.LEAD_V4,
            LeadId.LEAD_V5,
            LeadId.LEAD_V6,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_X,
            LeadId.LEAD_Y,
            LeadId.LEAD_Z,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_D,
            LeadId.LEAD_A,
            LeadId.LEAD_J,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_IDX,
            LeadId.LEAD_IDY,
            LeadId.LEAD_IDZ,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_RX,
            LeadId.LEAD_RY,
            LeadId.LEAD_RZ,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_QX,
            LeadId.LEAD_QY,
            LeadId.LEAD_QZ,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_L,
            LeadId.LEAD_F,
            LeadId.LEAD_C1,
            LeadId.LEAD_C2,
            LeadId.LEAD_C3,
            LeadId.LEAD_C4,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_C1,
            LeadId.LEAD_C2,
            LeadId.LEAD_C3,
            LeadId.LEAD_C4,
            LeadId.LEAD_C5,
            LeadId.LEAD_C6,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_I,
            LeadId.LEAD_II,
            LeadId.LEAD_III,
            LeadId.LEAD_AVR,
            LeadId.LEAD_AVL,
            LeadId.LEAD_AVF,
            LeadId.LEAD_V1,
            LeadId.LEAD_V2,
            LeadId.LEAD_V3,
            LeadId.LEAD_V4,
            LeadId.LEAD_V5,
            LeadId.LEAD_V6
        },
        {
            LeadId.LEAD_I,
            LeadId.LEAD_II,
            LeadId.LEAD_III,
            LeadId.LEAD_AVR,
            LeadId.LEAD_AVL,
            LeadId.LEAD_AVF,
            LeadId.LEAD_V1,
            LeadId.LEAD_V2,
            LeadId.LEAD_V3,
            LeadId.LEAD_V4,
            LeadId.LEAD_V5,
            LeadId.LEAD_V6
        },
        {
            LeadId.LEAD_L,
            LeadId.LEAD_F,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_C1,
            LeadId.LEAD_C2,
            LeadId.LEAD_C3,
            LeadId.LEAD_C4,
            LeadId.LEAD_C5,
            LeadId.LEAD_C6
        },
        {
            LeadId.LEAD_L,
            LeadId.LEAD_F,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_C1,
            LeadId.LEAD_C2,
            LeadId.LEAD_C3,
            LeadId.LEAD_C4,
            LeadId.LEAD_C5,
            LeadId.LEAD_C6
        },
        {
            LeadId.LEAD_L,
            LeadId.LEAD_F,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_C1,
            LeadId.LEAD_C2,
            LeadId.LEAD_C3,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_C4,
            LeadId.LEAD_C5,
            LeadId.LEAD_C6,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_AVL,
            LeadId.LEAD_I,
            LeadId.LEAD_VR,
            LeadId.LEAD_II,
            LeadId.LEAD_AVF,
            LeadId.LEAD_III,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_AVL,
            LeadId.LEAD_I,
            LeadId.LEAD_VR,
            LeadId.LEAD_II,
            LeadId.LEAD_AVF,
            LeadId.LEAD_III,
            LeadId.LEAD_V1,
            LeadId.LEAD_V2,
            LeadId.LEAD_V3,
            LeadId.LEAD_V4,
            LeadId.LEAD_V5,
            LeadId.LEAD_V6
        },
        {
            LeadId.LEAD_AVL,
            LeadId.LEAD_I,
            LeadId.LEAD_VR,
            LeadId.LEAD_II,
            LeadId.LEAD_AVF,
            LeadId.LEAD_III,
            LeadId.LEAD_V1,
            LeadId.LEAD_V2,
            LeadId.LEAD_V3,
            LeadId.LEAD_V4,
            LeadId.LEAD_V5,
            LeadId.LEAD_V6
        },
        {
            LeadId.LEAD_V1,
            LeadId.LEAD_V2,
            LeadId.LEAD_V3,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_V1,
            LeadId.LEAD_V2,
            LeadId.LEAD_V3,
            LeadId.LEAD_V4,
            LeadId.LEAD_V5,
            LeadId.LEAD_V6,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_SEG1,
            LeadId.LEAD_SEG2,
            LeadId.LEAD_SEG3,
            LeadId.LEAD_SEG4,
            LeadId.LEAD_SEG5,
            LeadId.LEAD_SEG6,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_E1,
            LeadId.LEAD_E2,
            LeadId.LEAD_E3,
            LeadId.LEAD_E4,
            LeadId.LEAD_E5,
            LeadId.LEAD_E6,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_X,
            LeadId.LEAD_Y,
            LeadId.LEAD_Z,
            LeadId.LEAD_I,
            LeadId.LEAD_II,
            LeadId.LEAD_VXYZ,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_I,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_II,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_III,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_AVR,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_AVL,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_AVF,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_V1,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_V2,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_V3,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_V4,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_V5,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_V6,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_VR,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_X,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_Y,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_Z,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_D,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_A,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        },
        {
            LeadId.LEAD_J,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE,
            LeadId.LEAD_NONE
        }
    };
    /**
     * Read by leadAt instead of the leadMatrix row for _USER3, and its length 3 matches that
     * scheme's count. As declared every slot is LEAD_NONE, so applying _USER3 selects three
     * LEAD_NONE leads and returns EINTHOVEN.
     */
    private static final LeadId[] user3Leads = new LeadId[]
    {
        LeadId.LEAD_NONE,
        LeadId.LEAD_NONE,
        LeadId.LEAD_NONE
    };
    /**
     * Read by leadAt instead of the leadMatrix row for _USER6; its length 6 matches that scheme's
     * count in leadCountTable, and as declared every slot is LEAD_NONE.
     */
    private static final LeadId[] user6Leads = new LeadId[]
    {
        LeadId.LEAD_NONE,
        LeadId.LEAD_NONE,
        LeadId.LEAD_NONE,
        LeadId.LEAD_NONE,
        LeadId.LEAD_NONE,
        LeadId.LEAD_NONE
    };
    /**
     * Holds the count of the scheme last passed to applyScheme, query-only calls included, so
     * after a query it can differ from the count behind selectedLeads. It starts at 6 through the
     * static initializer, for _EIGO.
     */
    static int leadCount;
    /**
     * Leads per scheme in LeadScheme order, from 1 for the _SINGLE_ schemes up to 12; e.g. _ALL2X6
     * (ordinal 14) gives 12. No value exceeds the 12-slot leadMatrix rows, the 12-byte noiseParams
     * or the 13-slot selectedLeads, and applyScheme relies on this when it indexes them up to
     * leadCount - 1.
     */
    private static final byte[] leadCountTable = new byte[]
    {
        3,
        3,
        6,
        3,
        3,
        6,
        3,
        3,
        3,
        3,
        3,
        6,
        6,
        12,
        12,
        12,
        12,
        3,
        3,
        3,
        6,
        12,
        12,
        3,
        6,
        6,
        6,
        6,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1
    };
    /**
     * Short labels in LeadId order, read by leadLabel through the ordinal of a selected lead; e.g.
     * LEAD_VR (ordinal 12) shows as "-aVR" and LEAD_X (13) as "Vx".
     */
    private static final String[] leadLabels = new String[]
    {
        "I",
        "II",
        "III",
        "aVR",
        "aVL",
        "aVF",
        "V1",
        "V2",
        "V3",
        "V4",
        "V5",
        "V6",
        "-aVR",
        "Vx",
        "Vy",
        "Vz",
        "D",
        "A",
        "J",
        "iDx",
        "iDy",
        "iDz",
        "Rx",
        "Ry",
        "Rz",
        "Qx",
        "Qy",
        "Qz",
        "L",
        "F",
        "",
        "C1",
        "C2",
        "C3",
        "C4",
        "C5",
        "C6",
        "(1)",
        "(2)",
        "(3)",
        "(4)",
        "(5)",
        "(6)",
        " 1 ",
        " 2 ",
        " 3 ",
        " 4 ",
        " 5 ",
        " 6 ",
        "V"
    };
    /**
     * Flag bytes for the applied selection, one per lead in slot order and zero beyond the lead
     * count; applyScheme hands the whole 12-byte array to DspNative.DspNoiseErrorParam.
     */
    private static final byte[] noiseParams = new byte[12];
    /**
     * Leads of the last scheme applied without queryOnly, in slot order, with LEAD_NONE in every
     * slot past that scheme's count. Until the first such call every slot is null, so leadLabel
     * would throw NullPointerException.
     */
    private static final LeadId[] selectedLeads = new LeadId[13];
    /**
     * Written by applyScheme only when queryOnly is false. The initial _EIGO sets the starting
     * leadCount through the static initializer, but selectedLeads and noiseParams are not filled
     * from it.
     */
    private static LeadScheme currentScheme = LeadScheme._EIGO;

    /**
     * Plain lookup by ordinal, e.g. _CABR_TH (ordinal 21) gives 12; LEADN is out of range.
     */
    private static byte leadCountOf(final LeadScheme scheme) {
        return LeadConfig.leadCountTable[scheme.ordinal()];
    }

    /**
     * Returns the lead in slot index of the scheme, taking _USER3 and _USER6 from their own
     * arrays; e.g. leadAt(_CABR, 2) is LEAD_VR. index must stay below the array length (3, 6 or
     * 12), which holds whenever callers stay below leadCountOf(scheme).
     */
    private static LeadId leadAt(final LeadScheme scheme, final int index) {
        return (scheme == LeadScheme._USER3) ? LeadConfig.user3Leads[index] : ((scheme == LeadScheme._USER6) ? LeadConfig.user6Leads[index] : LeadConfig.leadMatrix[scheme.ordinal()][index]);
    }

    /**
     * Scans the four constants for the one whose ordinal matches. It returns null for any other
     * int, negative or 4 and up, where indexing values() directly would throw instead.
     */
    static LeadSystem leadSystemOf(final int ordinal) {
        final LeadSystem[] values = LeadSystem.values();
        int i = 0;
        while (i < values.length) {
            final LeadSystem value = values[i];
            if (value.ordinal() == ordinal) {
                return value;
            }
            ++i;
        }
        return null;
    }

    // With queryOnly set, only the lead count and lead system are determined; nothing is passed to the DSP.
    static LeadSystem applyScheme(final LeadScheme scheme, final boolean queryOnly) {
        // Clearing first keeps a shorter scheme from inheriting a longer one's leads and flags;
        // e.g. going from _ALL12 to _EINTH leaves slots 3 onward as LEAD_NONE and 0.
        if (!queryOnly) {
            Arrays.fill(LeadConfig.selectedLeads, LeadId.LEAD_NONE);
            Arrays.fill(LeadConfig.noiseParams, (byte)0);
        }
        // Set even for queries, so both the loop bound and the shared leadCount follow the queried
        // scheme.
        LeadConfig.leadCount = leadCountOf(scheme);
        boolean hasFrank = false;
        boolean hasNehb = false;
        boolean hasThorax = false;
        // Walks only the counted slots. A LEAD_NONE inside them, as in _LIN12 slots 2 to 5, is
        // stored and sent to the DSP like any other lead, with flag 0.
        for (int index = 0; index < LeadConfig.leadCount; index++) {
            final int ordinal = leadAt(scheme, index).ordinal();
            if (!queryOnly) {
                // This slot order is what leadLabel and DspLeadParam later see.
                LeadConfig.selectedLeads[index] = leadAt(scheme, index);
                // Narrows the int flag to a byte, e.g. LEAD_V1's 224 becomes -32.
                LeadConfig.noiseParams[index] = (byte)LeadConfig.leadFlags[ordinal];
            }
            // The Frank range is LEAD_X..LEAD_Z, ordinals 13 to 15; _FRANK, _FRANK_V and the
            // single X, Y and Z schemes set it.
            if (ordinal >= LeadId.LEAD_X.ordinal() && ordinal <= LeadId.LEAD_Z.ordinal()) {
                hasFrank = true;
            }
            // The Nehb range is LEAD_D..LEAD_J, ordinals 16 to 18.
            if (ordinal >= LeadId.LEAD_D.ordinal() && ordinal <= LeadId.LEAD_J.ordinal()) {
                hasNehb = true;
            }
            // Thorax covers V1..V6 (6 to 11), C1..C6 (31 to 36) and the IDX, RX and QX triples (19
            // to 27). LEAD_VR (12), L, F, SEG, E and VXYZ fall outside, so _SINGLE_VR and _COMP
            // still come back as EINTHOVEN.
            if ((ordinal >= LeadId.LEAD_V1.ordinal() && ordinal <= LeadId.LEAD_V6.ordinal()) || (ordinal >= LeadId.LEAD_C1.ordinal() && ordinal <= LeadId.LEAD_C6.ordinal()) || (ordinal >= LeadId.LEAD_IDX.ordinal() && ordinal <= LeadId.LEAD_IDZ.ordinal()) || (ordinal >= LeadId.LEAD_RX.ordinal() && ordinal <= LeadId.LEAD_RZ.ordinal()) || (ordinal >= LeadId.LEAD_QX.ordinal() && ordinal <= LeadId.LEAD_QZ.ordinal())) {
                hasThorax = true;
            }
        }
        if (!queryOnly) {
            // Recorded only when the selection is actually applied, alongside selectedLeads and
            // noiseParams, and before either native call.
            LeadConfig.currentScheme = scheme;
            // The first argument is 8 when any thorax or Frank lead is present and 2 otherwise;
            // e.g. _FRANK_V gives 8 while _NEHB and _EINTH give 2. The full 12-byte noiseParams is
            // passed, including its zeroed tail.
            DspNative.DspNoiseErrorParam((hasThorax | hasFrank) ? 8 : 2, LeadConfig.noiseParams);
            // Sized to exactly leadCount, unlike selectedLeads; every LeadId ordinal is at most
            // 49, so the byte cast keeps it unchanged.
            final byte[] array = new byte[LeadConfig.leadCount];
            for (int index = 0; index < LeadConfig.leadCount; index++) {
                array[index] = (byte)LeadConfig.selectedLeads[index].ordinal();
            }
            // Receives the count and the lead ordinals in slot order; e.g. _EINTH sends 3 and {0,
            // 1, 2}.
            DspNative.DspLeadParam(LeadConfig.leadCount, array);
        }
        // Priority runs Nehb, then Frank, then thorax, then Einthoven. _FRANK_V mixes X, Y and Z
        // with limb leads and returns FRANK, _ALL12 returns THORAX through V1..V6, and _EINTH
        // returns EINTHOVEN. The result is computed the same way whether or not queryOnly is set.
        return hasNehb ? LeadSystem.NEHB : (hasFrank ? LeadSystem.FRANK : (hasThorax ? LeadSystem.THORAX : LeadSystem.EINTHOVEN));
    }

    /**
     * n is a LeadScheme ordinal from 0 to 46; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    static String leadName(final int n) {
        return LeadConfig.leadNames[n];
    }

    /**
     * n is a slot from 0 to 12 of the last applied selection, and slots past that scheme's count
     * yield the LEAD_NONE label. Example: after applying _CABR, leadLabel(2) reads LEAD_VR and
     * returns "-aVR".
     */
    static String leadLabel(final int n) {
        return LeadConfig.leadLabels[LeadConfig.selectedLeads[n].ordinal()];
    }

    static {
        // It sits after every field initializer, so leadCountTable and currentScheme are already
        // set when it runs. It gives leadCount 6 for _EIGO but leaves selectedLeads and
        // noiseParams untouched.
        LeadConfig.leadCount = leadCountOf(LeadConfig.currentScheme);
    }
}
