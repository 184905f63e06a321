/*
 * Holds, in the nested StyleableAttrs class, named int arrays of attribute resource ids, each
 * filled once by a static initializer and read directly as a public static field. There are no
 * methods. Each array is a fixed, ordered list. Many values recur across arrays, usually at
 * different positions, and some arrays have exactly the same contents as others. An entry's
 * position inside its array is what identifies it, so the order within each array matters as much
 * as the values.
 */
package com.lanrilor.workspace;

/**
 * Contains styleable attribute id arrays as constant ints
 */
public final class ResourceIds {
    /**
     * Every field is a blank static final, so the static block must assign each one exactly once.
     * A new field with no assignment there, or with a second assignment, fails to compile. The
     * block runs once, when StyleableAttrs is first initialized, for example on the first read of
     * any of its fields.
     */
    public static final class StyleableAttrs {
        /**
         * Fields are declared alphabetically, but the static block assigns them in another order.
         * That order has no effect, because each assignment is an independent literal and no array
         * is built from another.
         */
        public static final int[] attrsAction;
        public static final int[] attrsAnimation;
        public static final int[] attrsAppBar;
        public static final int[] attrsBadge;
        public static final int[] attrsBanner;
        public static final int[] attrsBorder;
        public static final int[] attrsBox;
        public static final int[] attrsButton;
        public static final int[] attrsCalendar;
        public static final int[] attrsCard;
        public static final int[] attrsCheckBox;
        public static final int[] attrsCheckable;
        public static final int[] attrsChip;
        public static final int[] attrsChipGroup;
        public static final int[] attrsClock;
        public static final int[] attrsCollapse;
        public static final int[] attrsColor;
        public static final int[] attrsCommon;
        public static final int[] attrsCompact;
        public static final int[] attrsCompound;
        public static final int[] attrsCoordinator;
        public static final int[] attrsCorner;
        public static final int[] attrsCornerExtra;
        public static final int[] attrsDialog;
        public static final int[] attrsDivider;
        public static final int[] attrsDrawer;
        public static final int[] attrsEmpty;
        public static final int[] attrsExtra;
        public static final int[] attrsFab;
        public static final int[] attrsFlow;
        public static final int[] attrsFocus;
        public static final int[] attrsFontFamily;
        public static final int[] attrsFrame;
        public static final int[] attrsGravity;
        public static final int[] attrsGrid;
        public static final int[] attrsHeader;
        public static final int[] attrsHint;
        public static final int[] attrsHolder;
        public static final int[] attrsIcon;
        public static final int[] attrsImage;
        public static final int[] attrsInput;
        public static final int[] attrsLabel;
        public static final int[] attrsLayoutParams;
        public static final int[] attrsLinear;
        public static final int[] attrsList;
        public static final int[] attrsMargin;
        public static final int[] attrsMaterial;
        public static final int[] attrsMenu;
        public static final int[] attrsMotion;
        public static final int[] attrsNavigation;
        public static final int[] attrsOutline;
        public static final int[] attrsPadding;
        public static final int[] attrsPager;
        public static final int[] attrsPopup;
        public static final int[] attrsPreference;
        public static final int[] attrsPreferenceAlt;
        public static final int[] attrsPrimary;
        public static final int[] attrsProgress;
        public static final int[] attrsRadio;
        public static final int[] attrsRating;
        public static final int[] attrsRecycler;
        public static final int[] attrsRefresh;
        public static final int[] attrsRipple;
        public static final int[] attrsRoot;
        public static final int[] attrsScroll;
        public static final int[] attrsSearch;
        public static final int[] attrsSeek;
        public static final int[] attrsSecondary;
        public static final int[] attrsShadow;
        public static final int[] attrsSimple;
        public static final int[] attrsSize;
        public static final int[] attrsSlide;
        public static final int[] attrsSlider;
        public static final int[] attrsSnack;
        public static final int[] attrsSpacing;
        public static final int[] attrsSpan;
        public static final int[] attrsSpinner;
        public static final int[] attrsSpinnerAlt;
        public static final int[] attrsStack;
        public static final int[] attrsStep;
        public static final int[] attrsStroke;
        public static final int[] attrsSubtitle;
        public static final int[] attrsSwipe;
        public static final int[] attrsSwitch;
        public static final int[] attrsTab;
        public static final int[] attrsText;
        public static final int[] attrsTextAppearance;
        public static final int[] attrsTextView;
        public static final int[] attrsTheme;
        public static final int[] attrsTint;
        public static final int[] attrsToolbar;
        public static final int[] attrsTooltip;

        static {
            // Each literal in this block lists its values in ascending numeric order. If an array
            // is passed as the attribute list to Android's obtainStyledAttributes, that call
            // expects sorted ids. A value inserted out of order would break the lookup, and any
            // insertion shifts the index of every later entry.
            attrsPrimary = new int[]{2130772030, 2130772031, 2130772032};

            attrsSecondary = new int[]{2130772033};

            // Holds 29 entries: 2130771977, 2130772029, the contiguous run 2130772034 to
            // 2130772059, and 2130772134. So 2130772034 sits at index 2, and 2130772134 at index
            // 28.
            attrsCommon = new int[]{2130771977, 2130772029, 2130772034, 2130772035, 2130772036, 2130772037,
                    2130772038, 2130772039, 2130772040, 2130772041, 2130772042, 2130772043, 2130772044, 2130772045,
                    2130772046, 2130772047, 2130772048, 2130772049, 2130772050, 2130772051, 2130772052, 2130772053,
                    2130772054, 2130772055, 2130772056, 2130772057, 2130772058, 2130772059, 2130772134
            };

            // A one-element array, so only index 0 is valid. The same value is also the first
            // entry of attrsSearch and attrsFrame.
            attrsPadding = new int[]{16842931};

            // This single value reappears at index 0 of attrsMenu and index 3 of attrsCoordinator.
            // An index is therefore only meaningful within the array it was taken from.
            attrsFocus = new int[]{16843071};

            // A zero-length array rather than null. Looping over it does nothing and its length
            // reads 0, with no null check needed.
            attrsEmpty = new int[0];

            // Five of these six values (2130771977, 2130772037, 2130772038, 2130772042,
            // 2130772044) also appear in attrsCommon. Only 2130772060 is new. Their indices differ
            // between the two arrays: 2130772037 is index 1 here but index 5 in attrsCommon.
            attrsCompact = new int[]{2130771977, 2130772037, 2130772038, 2130772042, 2130772044, 2130772060
            };

            attrsHeader = new int[]{2130772061, 2130772062};

            attrsIcon = new int[]{16842994, 2130772063, 2130772064, 2130772065, 2130772066, 2130772067,
                    2130772068};

            // 2130772058 is at index 3 here. The same id is at index 26 of attrsCommon, index 0 of
            // attrsTab and attrsButton, index 3 of attrsTheme and index 1 of attrsInput. This
            // shows that one id has no fixed position across arrays.
            attrsLabel = new int[]{16842964, 16843919, 16844096, 2130772058, 2130772069
            };

            attrsBorder = new int[]{2130772070, 2130772071};

            attrsShadow = new int[]{2130772072, 2130772073};

            attrsMargin = new int[]{16843033, 2130772074, 2130772075, 2130772076
            };

            attrsGravity = new int[]{16843074, 2130772077, 2130772078, 2130772079
            };

            // Shares only its first value, 16842804, with attrsList. The rest are distinct, so the
            // two arrays cannot stand in for each other.
            attrsDivider = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
            };

            attrsList = new int[]{16842804, 2130772080, 2130772081, 2130772082, 2130772083, 2130772084,
                    2130772085, 2130772086
            };

            // The largest array here, with 119 entries. Two small ids come first, then the
            // unbroken run 2130772087 to 2130772203. The index of a run value is its value minus
            // 2130772087, plus 2. For example, 2130772134 is at index 49, and 2130772138 at index
            // 53.
            attrsDialog = new int[]{16842839, 16842926, 2130772087, 2130772088, 2130772089, 2130772090, 2130772091,
                    2130772092, 2130772093, 2130772094, 2130772095, 2130772096, 2130772097, 2130772098, 2130772099,
                    2130772100, 2130772101, 2130772102, 2130772103, 2130772104, 2130772105, 2130772106, 2130772107,
                    2130772108, 2130772109, 2130772110, 2130772111, 2130772112, 2130772113, 2130772114, 2130772115,
                    2130772116, 2130772117, 2130772118, 2130772119, 2130772120, 2130772121, 2130772122, 2130772123,
                    2130772124, 2130772125, 2130772126, 2130772127, 2130772128, 2130772129, 2130772130, 2130772131,
                    2130772132, 2130772133, 2130772134, 2130772135, 2130772136, 2130772137, 2130772138, 2130772139,
                    2130772140, 2130772141, 2130772142, 2130772143, 2130772144, 2130772145, 2130772146, 2130772147,
                    2130772148, 2130772149, 2130772150, 2130772151, 2130772152, 2130772153, 2130772154, 2130772155,
                    2130772156, 2130772157, 2130772158, 2130772159, 2130772160, 2130772161, 2130772162, 2130772163,
                    2130772164, 2130772165, 2130772166, 2130772167, 2130772168, 2130772169, 2130772170, 2130772171,
                    2130772172, 2130772173, 2130772174, 2130772175, 2130772176, 2130772177, 2130772178, 2130772179,
                    2130772180, 2130772181, 2130772182, 2130772183, 2130772184, 2130772185, 2130772186, 2130772187,
                    2130772188, 2130772189, 2130772190, 2130772191, 2130772192, 2130772193, 2130772194, 2130772195,
                    2130772196, 2130772197, 2130772198, 2130772199, 2130772200, 2130772201, 2130772202, 2130772203
            };

            // Its second value, 2130772138, also lies inside attrsDialog's run, at index 53 there
            // versus index 1 here.
            attrsSwitch = new int[]{16843534, 2130772138};

            // All five values appear in attrsTheme in the same relative order, after three smaller
            // ids. So an attrsTab index plus 3 gives the attrsTheme index: 2130772327 is at index
            // 1 here and index 4 there.
            attrsTab = new int[]{2130772058, 2130772327, 2130772328, 2130772329, 2130772330
            };

            attrsSlider = new int[]{2130772204, 2130772205, 2130772206};

            attrsBadge = new int[]{2130772207};

            attrsChip = new int[]{2130772208};

            // 13 entries. It starts with the attrsFocus value followed by 16843072, then the
            // contiguous run 2130772209 to 2130772219 at indices 2 to 12.
            attrsMenu = new int[]{16843071, 16843072, 2130772209, 2130772210, 2130772211, 2130772212,
                    2130772213, 2130772214, 2130772215, 2130772216, 2130772217, 2130772218, 2130772219
            };

            attrsToolbar = new int[]{2130772220, 2130772221, 2130772222, 2130772223, 2130772224, 2130772225,
                    2130772226, 2130772227
            };

            // All six values also appear in attrsSwipe and attrsRefresh. There, 16843627 and
            // 16843628 come before the three large ids, so 2130772228 is at index 3 here but index
            // 5 there.
            attrsProgress = new int[]{16843247, 16843248, 16843249, 2130772228, 2130772229, 2130772230
            };

            attrsRating = new int[]{2130772231};

            // 16 entries: 2130772029 at index 0, then 2130772232 to 2130772246 in order, at
            // indices 1 to 15.
            attrsCheckable = new int[]{2130772029, 2130772232, 2130772233, 2130772234, 2130772235, 2130772236,
                    2130772237, 2130772238, 2130772239, 2130772240, 2130772241, 2130772242, 2130772243, 2130772244,
                    2130772245, 2130772246
            };

            attrsSeek = new int[]{2130772247, 2130772248};

            attrsText = new int[]{16843173, 16843551, 2130772249};

            attrsImage = new int[]{16843015, 2130772250, 2130772251};

            // 60 entries. These are five small ids, 2130771968 to 2130771972, and the unbroken run
            // 2130771979 to 2130772028. The run begins at index 10. It overlaps attrsLayoutParams,
            // which has the same run but stops one value earlier, at 2130772027.
            attrsCoordinator = new int[]{16842948, 16843039, 16843040, 16843071, 16843072, 2130771968, 2130771969,
                    2130771970, 2130771971, 2130771972, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983,
                    2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991,
                    2130771992, 2130771993, 2130771994, 2130771995, 2130771996, 2130771997, 2130771998, 2130771999,
                    2130772000, 2130772001, 2130772002, 2130772003, 2130772004, 2130772005, 2130772006, 2130772007,
                    2130772008, 2130772009, 2130772010, 2130772011, 2130772012, 2130772013, 2130772014, 2130772015,
                    2130772016, 2130772017, 2130772018, 2130772019, 2130772020, 2130772021, 2130772022, 2130772023,
                    2130772024, 2130772025, 2130772026, 2130772027, 2130772028
            };

            // Both values fall in the gap between 2130771972 and 2130771979 that attrsCoordinator
            // skips, so neither appears there.
            attrsSpacing = new int[]{2130771973, 2130771976};

            // 72 entries: 23 small ids, then the run 2130771979 to 2130772027 (49 values). So
            // 2130771979 is at index 23 here, against index 10 in attrsCoordinator, and 2130772028
            // is absent.
            attrsLayoutParams = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
                    16843001, 16843002, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
                    16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130771979, 2130771980,
                    2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988,
                    2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996,
                    2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004,
                    2130772005, 2130772006, 2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012,
                    2130772013, 2130772014, 2130772015, 2130772016, 2130772017, 2130772018, 2130772019, 2130772020,
                    2130772021, 2130772022, 2130772023, 2130772024, 2130772025, 2130772026, 2130772027
            };

            attrsAnimation = new int[]{2130772252, 2130772253};

            attrsSearch = new int[]{16842931, 2130772254, 2130772255, 2130772256, 2130772257, 2130772258,
                    2130772259
            };

            attrsAppBar = new int[]{2130772260, 2130772261, 2130772262};

            attrsSpinner = new int[]{16843250, 16843251, 16843252, 16843253, 16843254, 16843255, 2130772263,
                    2130772264, 2130772265, 2130772266, 2130772267, 2130772268
            };

            attrsCard = new int[]{2130772269, 2130772270, 2130772271, 2130772272, 2130772273, 2130772274,
                    2130772275, 2130772276
            };

            attrsNavigation = new int[]{2130772029, 2130772039, 2130772277, 2130772278, 2130772279, 2130772280,
                    2130772281, 2130772282, 2130772283, 2130772284
            };

            // Its last two values, 2130772494 and 2130772495, are also the last two of
            // attrsHolder. They sit at indices 6 and 7 here and at 1 and 2 there.
            attrsButton = new int[]{2130772058, 2130772285, 2130772286, 2130772287, 2130772288, 2130772289,
                    2130772494, 2130772495};

            attrsSubtitle = new int[]{2130772290};

            attrsCollapse = new int[]{2130772291, 2130772292, 2130772293, 2130772294, 2130772295, 2130772296
            };

            attrsScroll = new int[]{2130772297, 2130772298, 2130772299
            };

            attrsFlow = new int[]{16843017, 16843264, 2130772300
            };

            // attrsSpinnerAlt holds the same single value. Each new int[] is a separate object, so
            // writing into one array leaves the other unchanged.
            attrsDrawer = new int[]{2130771974};

            attrsStack = new int[]{2130772301, 2130772302, 2130772303, 2130772304, 2130772305
            };

            attrsPopup = new int[]{2130772306};

            // This value is the first entry of attrsCoordinator, attrsLayoutParams and
            // attrsRecycler, and the second entry of attrsGrid.
            attrsSimple = new int[]{16842948};

            attrsGrid = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130772041, 2130772307,
                    2130772308, 2130772309
            };

            attrsFrame = new int[]{16842931, 16842996, 16842997, 16843137
            };

            attrsSize = new int[]{16843436, 16843437};

            // attrsCornerExtra has identical contents in a separate array. The same holds for
            // attrsPreference and attrsPreferenceAlt, and for attrsSwipe and attrsRefresh.
            attrsCorner = new int[]{16842930, 16843256, 2130772310, 2130772311
            };

            attrsRipple = new int[]{2130772312, 2130772313, 2130772314
            };

            // Five of these six values also appear in attrsTextView. 16843232 does not, because
            // attrsTextView goes from 16843231 straight to 16843233.
            attrsTextAppearance = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232
            };

            // 23 entries: 13 small ids, then 2130772315 to 2130772324 at indices 13 to 22.
            attrsTextView = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
                    16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130772315, 2130772316,
                    2130772317, 2130772318, 2130772319, 2130772320, 2130772321, 2130772322, 2130772323, 2130772324
            };

            attrsFontFamily = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
                    2130772325, 2130772326
            };

            attrsCornerExtra = new int[]{16842930, 16843256, 2130772310, 2130772311
            };

            attrsTheme = new int[]{16842964, 16842973, 16843039, 2130772058, 2130772327, 2130772328, 2130772329,
                    2130772330, 2130772331, 2130772332
            };

            attrsStroke = new int[]{2130772333, 2130772334};

            attrsColor = new int[]{16843126, 16843465, 2130772335};

            attrsTint = new int[]{2130772336};

            // 34 entries: 16 small ids, then 2130772029, 2130772039, the run 2130772337 to
            // 2130772351, and finally 2130772410. That last value is also index 4 of
            // attrsMaterial.
            attrsCompound = new int[]{16842754, 16842765, 16842766, 16842994, 16843233, 16843238, 16843240,
                    16843241, 16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129,
                    2130772029, 2130772039, 2130772337, 2130772338, 2130772339, 2130772340, 2130772341, 2130772342,
                    2130772343, 2130772344, 2130772345, 2130772346, 2130772347, 2130772348, 2130772349, 2130772350,
                    2130772351, 2130772410
            };

            attrsPreference = new int[]{16842994, 16843049, 16843050, 2130772352
            };

            attrsPreferenceAlt = new int[]{16842994, 16843049, 16843050, 2130772352
            };

            attrsCheckBox = new int[]{16843239, 2130772353};

            attrsRadio = new int[]{16843039, 16843040, 2130772354, 2130772355};

            // 23 contiguous values, so an entry's index is its value minus 2130772356. For
            // example, 2130772378 is index 22.
            attrsCalendar = new int[]{2130772356, 2130772357, 2130772358, 2130772359, 2130772360, 2130772361,
                    2130772362, 2130772363, 2130772364, 2130772365, 2130772366, 2130772367, 2130772368, 2130772369,
                    2130772370, 2130772371, 2130772372, 2130772373, 2130772374, 2130772375, 2130772376, 2130772377,
                    2130772378};

            attrsClock = new int[]{2130772379, 2130772380};

            attrsRecycler = new int[]{16842948, 16842993, 2130772381, 2130772382, 2130772383, 2130772384,
                    2130772385, 2130772386, 2130772387, 2130772388, 2130772389
            };

            // 13 contiguous values from 2130772390 to 2130772402, giving indices 0 to 12 in step
            // with the values.
            attrsPager = new int[]{2130772390, 2130772391, 2130772392, 2130772393, 2130772394, 2130772395,
                    2130772396, 2130772397, 2130772398, 2130772399, 2130772400, 2130772401, 2130772402
            };

            attrsStep = new int[]{2130772403};

            attrsBanner = new int[]{2130772404};

            attrsSnack = new int[]{2130772405, 2130772406, 2130772407};

            attrsTooltip = new int[]{2130772408, 2130772409};

            attrsMaterial = new int[]{16842970, 16843039, 16843296, 16843364, 2130772410, 2130772411, 2130772412,
                    2130772413, 2130772414, 2130772415, 2130772416, 2130772417, 2130772418, 2130772419, 2130772420,
                    2130772421, 2130772422
            };

            attrsFab = new int[]{16842994, 16843062, 2130772423, 2130772424, 2130772425, 2130772426
            };

            attrsOutline = new int[]{2130772427, 2130772428, 2130772429
            };

            attrsInput = new int[]{16843039, 2130772058, 2130772430
            };

            attrsHint = new int[]{16842930, 16843126, 16843131, 16843362, 2130772059
            };

            attrsLinear = new int[]{16843044, 16843045, 16843074, 2130772431, 2130772432, 2130772433, 2130772434,
                    2130772435, 2130772436, 2130772437, 2130772438, 2130772439, 2130772440, 2130772441
            };

            // Contains all six attrsProgress values plus 16843627, 16843628, 2130772442 and
            // 2130772443. attrsRefresh, assigned next, matches it entry for entry.
            attrsSwipe = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130772228, 2130772229,
                    2130772230, 2130772442, 2130772443
            };

            attrsRefresh = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130772228, 2130772229,
                    2130772230, 2130772442, 2130772443
            };

            attrsSpan = new int[]{16842754, 16842994, 16843087};

            // 16 contiguous values, so index equals value minus 2130772444, and 2130772459 is
            // index 15.
            attrsChipGroup = new int[]{2130772444, 2130772445, 2130772446, 2130772447, 2130772448, 2130772449,
                    2130772450, 2130772451, 2130772452, 2130772453, 2130772454, 2130772455, 2130772456, 2130772457,
                    2130772458, 2130772459
            };

            // 13 entries: 11 small ids, then 2130772080 and 2130772086 at indices 11 and 12. In
            // attrsList those same two values are at indices 1 and 7.
            attrsRoot = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
                    16843107, 16843108, 16843692, 2130772080, 2130772086
            };

            attrsSpinnerAlt = new int[]{2130771974};

            attrsSlide = new int[]{16842906, 16843088, 2130772460, 2130772461, 2130772462, 2130772463, 2130772464,
                    2130772465, 2130772466, 2130772467, 2130772468, 2130772469, 2130772470, 2130772471, 2130772472,
                    2130772473
            };

            // 29 entries. After two small ids come ten values that all recur in attrsCommon, then
            // the run 2130772474 to 2130772490 at indices 12 to 28.
            attrsAction = new int[]{16842927, 16843072, 2130772029, 2130772036, 2130772040, 2130772052, 2130772053,
                    2130772054, 2130772055, 2130772056, 2130772057, 2130772059, 2130772474, 2130772475, 2130772476,
                    2130772477, 2130772478, 2130772479, 2130772480, 2130772481, 2130772482, 2130772483, 2130772484,
                    2130772485, 2130772486, 2130772487, 2130772488, 2130772489, 2130772490
            };

            // Only index 0, 16842752, is smaller than every value in attrsTextView and
            // attrsCompound. The remaining four values are unique to this array.
            attrsMotion = new int[]{16842752, 16842970, 2130772491, 2130772492, 2130772493
            };

            // Its first value, 16842964, also opens attrsLabel and attrsTheme. The other two match
            // the tail of attrsButton.
            attrsHolder = new int[]{16842964, 2130772494, 2130772495};

            attrsBox = new int[]{16842960, 16842994, 16842995};

            // Holds the two largest values assigned in this block. Neither recurs in any other
            // array.
            attrsExtra = new int[]{2130772496, 2130772497};

        }
    }
}
