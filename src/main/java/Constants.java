// Shared integer constants, grouped in the order they are declared
public class Constants {
	/**
	 * Package-private static final ints with constant initialisers are compile-time constants.
	 * javac copies their values into each class that reads them, so after changing a value every
	 * user must be recompiled too. Only classes in the same package can name them.
	 */
	static final int GROUP1_0 = 0;
	static final int GROUP1_1 = 1;
	static final int GROUP1_2 = 2;
	static final int GROUP1_3 = 3;
	/**
	 * GROUP1 runs 0, 1, 2, 3 and then 6, 7, 5, so the value 4 is absent and values do not follow
	 * declaration order. A member's value cannot be worked out from its suffix.
	 */
	static final int GROUP1_4 = 6;
	static final int GROUP1_5 = 7;
	static final int GROUP1_6 = 5;
	/**
	 * GROUP2 starts at 1, not 0, so each value is its suffix plus one (GROUP2_3 = 4).
	 */
	static final int GROUP2_0 = 1;
	static final int GROUP2_1 = 2;
	static final int GROUP2_2 = 3;
	static final int GROUP2_3 = 4;
	/**
	 * Each BIT_n equals 1 << n, e.g. BIT_10 = 1 << 10 = 1024. n runs 0 to 11 and then 16 to 18;
	 * the class has no constants for bits 12 to 15.
	 */
	static final int BIT_0 = 1;
	static final int BIT_1 = 2;
	static final int BIT_2 = 4;
	static final int BIT_3 = 8;
	static final int BIT_4 = 16;
	static final int BIT_5 = 32;
	static final int BIT_6 = 64;
	static final int BIT_7 = 128;
	static final int BIT_8 = 256;
	static final int BIT_9 = 512;
	static final int BIT_10 = 1024;
	static final int BIT_11 = 2048;
	static final int BIT_16 = 65536;
	static final int BIT_17 = 131072;
	static final int BIT_18 = 262144;
	/**
	 * 4100 = 4 + 4096, which sets bits 2 and 12. Because the two bits differ, their sum equals
	 * their bitwise OR; of the two, only bit 2 has a BIT_ constant.
	 */
	static final int MASK_BITS_2_12 = 4100;
	/**
	 * 16640 = 256 + 16384, which sets bits 8 and 14; only bit 8 has a BIT_ constant.
	 */
	static final int MASK_BITS_8_14 = 16640;
	/**
	 * 8256 = 64 + 8192, which sets bits 6 and 13, so x & MASK_BITS_6_13 is non-zero when either
	 * bit is set in x.
	 */
	static final int MASK_BITS_6_13 = 8256;
	/**
	 * 32784 = 16 + 32768 sets bits 4 and 15, i.e. BIT_4 plus bit 15, which has no constant.
	 */
	static final int MASK_BITS_4_15 = 32784;
	/**
	 * 327712 = 32 + 65536 + 262144, which is BIT_5 | BIT_16 | BIT_18.
	 */
	static final int MASK_BITS_5_16_18 = 327712;
	/**
	 * 262176 = 32 + 262144 = BIT_5 | BIT_18. This is the previous mask without bit 16, so its set
	 * bits are a subset of MASK_BITS_5_16_18.
	 */
	static final int MASK_BITS_5_18 = 262176;
	/**
	 * GROUP3 holds 1 and 2, the same numbers as BIT_0, BIT_1, GROUP2_0 and GROUP2_1. Since all are
	 * plain int, passing a constant from one group where another group's value is expected still
	 * compiles.
	 */
	static final int GROUP3_0 = 1;
	static final int GROUP3_1 = 2;
	static final int GROUP4_0 = 0;
	static final int GROUP4_1 = 1;
	static final int GROUP4_2 = 2;
	static final int GROUP4_3 = 3;
	static final int GROUP4_4 = 4;
	static final int GROUP4_5 = 5;
	static final int GROUP4_6 = 6;
	static final int GROUP4_7 = 7;
	static final int GROUP5_0 = 0;
	static final int GROUP5_1 = 1;
	static final int GROUP5_2 = 2;
	static final int GROUP5_3 = 3;
	static final int GROUP5_4 = 4;
	static final int GROUP6_0 = 0;
	/**
	 * GROUP6 climbs 0, 21, 29, 34, 40, 58, 68 but ends with 63, which falls between GROUP6_5 and
	 * GROUP6_6, so the last member is not the largest.
	 */
	static final int GROUP6_1 = 21;
	static final int GROUP6_2 = 29;
	static final int GROUP6_3 = 34;
	static final int GROUP6_4 = 40;
	static final int GROUP6_5 = 58;
	static final int GROUP6_6 = 68;
	static final int GROUP6_7 = 63;
	static final int GROUP7_0 = 0;
	static final int GROUP7_1 = 1;
	static final int GROUP7_2 = 2;
	/**
	 * GROUP7_2 and GROUP7_3 are both 2, so from there on each value is one less than its suffix
	 * (GROUP7_24 = 23). Under Java rules the two cannot both be case labels in one switch.
	 */
	static final int GROUP7_3 = 2;
	static final int GROUP7_4 = 3;
	static final int GROUP7_5 = 4;
	static final int GROUP7_6 = 5;
	static final int GROUP7_7 = 6;
	static final int GROUP7_8 = 7;
	static final int GROUP7_9 = 8;
	static final int GROUP7_10 = 9;
	static final int GROUP7_11 = 10;
	static final int GROUP7_12 = 11;
	static final int GROUP7_13 = 12;
	static final int GROUP7_14 = 13;
	static final int GROUP7_15 = 14;
	static final int GROUP7_16 = 15;
	static final int GROUP7_17 = 16;
	static final int GROUP7_18 = 17;
	static final int GROUP7_19 = 18;
	static final int GROUP7_20 = 19;
	static final int GROUP7_21 = 20;
	static final int GROUP7_22 = 21;
	static final int GROUP7_23 = 22;
	static final int GROUP7_24 = 23;
	static final int GROUP8_0 = 50;
	static final int GROUP8_1 = 62;
	static final int GROUP8_2 = 63;
	static final int GROUP9_0 = 0;
	/**
	 * Several GROUP9 values are one less than a power of two: 31 = 2^5 - 1, 127 = 2^7 - 1, 15 =
	 * 2^4 - 1, 63 = 2^6 - 1 and 255 = 2^8 - 1. Each therefore has exactly its low 5, 7, 4, 6 or 8
	 * bits set, and 4096 is 2^12.
	 */
	static final int GROUP9_1 = 31;
	static final int GROUP9_2 = 5;
	static final int GROUP9_3 = 127;
	static final int GROUP9_4 = 4096;
	static final int GROUP9_5 = 13;
	static final int GROUP9_6 = 7;
	/**
	 * GROUP9_7 repeats the 0 of GROUP9_0, and GROUP9_12 repeats the 63 of GROUP9_10. A value read
	 * back cannot tell which member of either pair was used.
	 */
	static final int GROUP9_7 = 0;
	static final int GROUP9_8 = 15;
	static final int GROUP9_9 = 4;
	static final int GROUP9_10 = 63;
	static final int GROUP9_11 = 10;
	static final int GROUP9_12 = 63;
	static final int GROUP9_13 = 16;
	static final int GROUP9_14 = 255;
	/**
	 * GROUP10 runs 1 to 11, each value being its suffix plus one.
	 */
	static final int GROUP10_0 = 1;
	static final int GROUP10_1 = 2;
	static final int GROUP10_2 = 3;
	static final int GROUP10_3 = 4;
	static final int GROUP10_4 = 5;
	static final int GROUP10_5 = 6;
	static final int GROUP10_6 = 7;
	static final int GROUP10_7 = 8;
	static final int GROUP10_8 = 9;
	static final int GROUP10_9 = 10;
	static final int GROUP10_10 = 11;
	static final int GROUP11_0 = 0;
	static final int GROUP12_0 = 0;
	static final int GROUP12_1 = 1;
	static final int GROUP13_0 = 0;
	static final int GROUP13_1 = 1;
	static final int GROUP14_0 = 1;
	static final int GROUP14_1 = 2;
	static final int GROUP14_2 = 3;
	static final int GROUP14_3 = 4;
	static final int GROUP14_4 = 5;
	static final int GROUP14_5 = 6;
	static final int GROUP14_6 = 7;
	static final int GROUP14_7 = 8;
	static final int GROUP14_8 = 9;
	static final int GROUP14_9 = 10;
	/**
	 * GROUP14 jumps from 10 to 14, from 19 to 25, and from 25 to 30, so the values 11 to 13, 20 to
	 * 24 and 26 to 29 have no member. An array indexed by these values needs at least 33 entries.
	 */
	static final int GROUP14_10 = 14;
	static final int GROUP14_11 = 15;
	static final int GROUP14_12 = 16;
	static final int GROUP14_13 = 17;
	static final int GROUP14_14 = 18;
	static final int GROUP14_15 = 19;
	static final int GROUP14_16 = 25;
	static final int GROUP14_17 = 30;
	static final int GROUP14_18 = 31;
	static final int GROUP14_19 = 32;
	static final int GROUP15_0 = 1;
	static final int GROUP15_1 = 2;
	static final int GROUP15_2 = 47;
	static final int GROUP15_3 = 66;
	static final int GROUP15_4 = 67;
	static final int GROUP16_0 = 0;
	static final int GROUP16_1 = 1;
	static final int GROUP16_2 = 2;
	static final int GROUP16_3 = 3;
	/**
	 * GROUP17, like GROUP19 and many later groups, counts from 0 with each value equal to its
	 * suffix (GROUP17_28 = 28). Each value is a literal, so inserting a member in the middle
	 * renumbers nothing; later values must be edited by hand to keep the run without gaps.
	 */
	static final int GROUP17_0 = 0;
	static final int GROUP17_1 = 1;
	static final int GROUP17_2 = 2;
	static final int GROUP17_3 = 3;
	static final int GROUP17_4 = 4;
	static final int GROUP17_5 = 5;
	static final int GROUP17_6 = 6;
	static final int GROUP17_7 = 7;
	static final int GROUP17_8 = 8;
	static final int GROUP17_9 = 9;
	static final int GROUP17_10 = 10;
	static final int GROUP17_11 = 11;
	static final int GROUP17_12 = 12;
	static final int GROUP17_13 = 13;
	static final int GROUP17_14 = 14;
	static final int GROUP17_15 = 15;
	static final int GROUP17_16 = 16;
	static final int GROUP17_17 = 17;
	static final int GROUP17_18 = 18;
	static final int GROUP17_19 = 19;
	static final int GROUP17_20 = 20;
	static final int GROUP17_21 = 21;
	static final int GROUP17_22 = 22;
	static final int GROUP17_23 = 23;
	static final int GROUP17_24 = 24;
	static final int GROUP17_25 = 25;
	static final int GROUP17_26 = 26;
	static final int GROUP17_27 = 27;
	static final int GROUP17_28 = 28;
	static final int GROUP18_0 = 19;
	static final int GROUP19_0 = 0;
	static final int GROUP19_1 = 1;
	static final int GROUP19_2 = 2;
	static final int GROUP19_3 = 3;
	static final int GROUP19_4 = 4;
	static final int GROUP19_5 = 5;
	static final int GROUP19_6 = 6;
	static final int GROUP19_7 = 7;
	static final int GROUP19_8 = 8;
	static final int GROUP19_9 = 9;
	static final int GROUP19_10 = 10;
	static final int GROUP19_11 = 11;
	static final int GROUP19_12 = 12;
	static final int GROUP19_13 = 13;
	static final int GROUP19_14 = 14;
	static final int GROUP19_15 = 15;
	static final int GROUP19_16 = 16;
	static final int GROUP19_17 = 17;
	static final int GROUP19_18 = 18;
	static final int GROUP20_0 = 0;
	static final int GROUP20_1 = 1;
	static final int GROUP21_0 = 0;
	static final int GROUP21_1 = 1;
	static final int GROUP21_2 = 2;
	static final int GROUP21_3 = 3;
	static final int GROUP21_4 = 4;
	static final int GROUP21_5 = 5;
	static final int GROUP21_6 = 6;
	static final int GROUP21_7 = 7;
	static final int GROUP21_8 = 8;
	static final int GROUP21_9 = 9;
	static final int GROUP21_10 = 10;
	static final int GROUP21_11 = 11;
	static final int GROUP22_0 = 0;
	static final int GROUP22_1 = 1;
	static final int GROUP22_2 = 2;
	static final int GROUP22_3 = 3;
	static final int GROUP22_4 = 4;
	static final int GROUP22_5 = 5;
	static final int GROUP23_0 = 0;
	static final int GROUP23_1 = 1;
	static final int GROUP23_2 = 2;
	static final int GROUP24_0 = 0;
	static final int GROUP24_1 = 1;
	/**
	 * GROUP24 values 0, 1, 3, 5, 10 increase but with gaps, so they are not consecutive indices.
	 */
	static final int GROUP24_2 = 3;
	static final int GROUP24_3 = 5;
	static final int GROUP24_4 = 10;
	static final int GROUP25_0 = 0;
	static final int GROUP25_1 = 250;
	static final int GROUP26_0 = 0;
	static final int GROUP27_0 = 0;
	static final int GROUP27_1 = 1;
	static final int GROUP27_2 = 8;
	static final int GROUP28_0 = 0;
	static final int GROUP28_1 = 1;
	static final int GROUP28_2 = 2;
	static final int GROUP28_3 = 3;
	static final int GROUP28_4 = 4;
	static final int GROUP28_5 = 5;
	static final int GROUP28_6 = 6;
	static final int GROUP28_7 = 7;
	static final int GROUP29_0 = 0;
	static final int GROUP30_0 = 0;
	static final int GROUP30_1 = 1;
	static final int GROUP31_0 = 0;
	static final int GROUP31_1 = 1;
	static final int GROUP31_2 = 2;
	static final int GROUP31_3 = 3;
	static final int GROUP31_4 = 4;
	static final int GROUP31_5 = 5;
	static final int GROUP31_6 = 6;
	static final int GROUP31_7 = 7;
	static final int GROUP31_8 = 8;
	static final int GROUP31_9 = 9;
	static final int GROUP31_10 = 10;
	static final int GROUP31_11 = 11;
	static final int GROUP32_0 = 0;
	static final int GROUP32_1 = 1;
	static final int GROUP32_2 = 2;
	static final int GROUP32_3 = 3;
	static final int GROUP33_0 = 0;
	static final int GROUP33_1 = 1;
	static final int GROUP34_0 = 0;
	static final int GROUP34_1 = 1;
	static final int GROUP34_2 = 2;
	static final int GROUP34_3 = 3;
	static final int GROUP34_4 = 4;
	static final int GROUP34_5 = 5;
	static final int GROUP34_6 = 6;
	static final int GROUP34_7 = 7;
	static final int GROUP34_8 = 8;
	static final int GROUP34_9 = 9;
	static final int GROUP34_10 = 10;
	static final int GROUP34_11 = 11;
	static final int GROUP34_12 = 12;
	static final int GROUP34_13 = 13;
	static final int GROUP34_14 = 14;
	static final int GROUP34_15 = 15;
	static final int GROUP34_16 = 16;
	static final int GROUP34_17 = 17;
	static final int GROUP34_18 = 18;
	static final int GROUP34_19 = 19;
	static final int GROUP34_20 = 20;
	static final int GROUP34_21 = 21;
	static final int GROUP34_22 = 22;
	static final int GROUP34_23 = 23;
	static final int GROUP34_24 = 24;
	static final int GROUP35_0 = 0;
	static final int GROUP35_1 = 1;
	static final int GROUP36_0 = 0;
	static final int GROUP36_1 = 1;
	static final int GROUP37_0 = 0;
	static final int GROUP37_1 = 1;
	static final int GROUP37_2 = 2;
	static final int GROUP38_0 = 0;
	static final int GROUP38_1 = 1;
	static final int GROUP38_2 = 2;
	static final int GROUP38_3 = 3;
	static final int GROUP39_0 = 0;
	static final int GROUP39_1 = 1;
	static final int GROUP39_2 = 2;
	static final int GROUP39_3 = 3;
	static final int GROUP39_4 = 4;
	static final int GROUP39_5 = 5;
	static final int GROUP39_6 = 6;
	static final int GROUP39_7 = 7;
	static final int GROUP39_8 = 8;
	static final int GROUP39_9 = 9;
	static final int GROUP39_10 = 10;
	static final int GROUP39_11 = 11;
	/**
	 * Read in pairs from suffix 0, GROUP40 gives (19, 4), (100, 6), (100, 6), (24, 5), (24, 5),
	 * (24, 5), (33, 4) and (20, 4). Equal pairs hold equal numbers, so nothing in the values tells
	 * GROUP40_2 apart from GROUP40_4, for example.
	 */
	static final int GROUP40_0 = 19;
	static final int GROUP40_1 = 4;
	static final int GROUP40_2 = 100;
	static final int GROUP40_3 = 6;
	static final int GROUP40_4 = 100;
	static final int GROUP40_5 = 6;
	static final int GROUP40_6 = 24;
	static final int GROUP40_7 = 5;
	static final int GROUP40_8 = 24;
	static final int GROUP40_9 = 5;
	static final int GROUP40_10 = 24;
	static final int GROUP40_11 = 5;
	static final int GROUP40_12 = 33;
	static final int GROUP40_13 = 4;
	static final int GROUP40_14 = 20;
	static final int GROUP40_15 = 4;
	/**
	 * In hexadecimal the colour values are white 0xFFFFFF, green 0x00C85D, blue 0x0096FF, red
	 * 0xFF0000, orange 0xFF9600, olive 0xC8C800, pink 0xFF6496 and yellow 0xFFFF00. None sets a
	 * bit above bit 23, so the top byte of each int is 0.
	 */
	static final int COLOR_WHITE = 16777215;
	static final int COLOR_GREEN = 51293;
	static final int COLOR_BLUE = 38655;
	static final int COLOR_RED = 16711680;
	static final int COLOR_ORANGE = 16750080;
	static final int COLOR_OLIVE = 13158400;
	static final int COLOR_PINK = 16737430;
	static final int COLOR_YELLOW = 16776960;
	static final int GROUP41_0 = 200;
	static final int GROUP42_0 = 0;
	static final int GROUP42_1 = 1;
	static final int GROUP43_0 = 0;
	static final int GROUP43_1 = 1;
	static final int GROUP43_2 = 2;
	static final int GROUP43_3 = 3;
	static final int GROUP43_4 = 4;
	static final int GROUP44_0 = 0;
	static final int GROUP44_1 = 1;
	static final int GROUP44_2 = 2;
	static final int GROUP44_3 = 3;
	static final int GROUP44_4 = 4;
	static final int GROUP44_5 = 5;
	static final int GROUP44_6 = 6;
	static final int GROUP44_7 = 7;
	static final int GROUP44_8 = 8;
	static final int GROUP44_9 = 9;
	static final int GROUP44_10 = 10;
	static final int GROUP44_11 = 11;
	static final int GROUP44_12 = 12;
	static final int GROUP44_13 = 13;
	static final int GROUP44_14 = 14;
	static final int GROUP44_15 = 15;
	static final int GROUP44_16 = 16;
	static final int GROUP44_17 = 17;
	static final int GROUP44_18 = 18;
	static final int GROUP44_19 = 19;
	static final int GROUP44_20 = 20;
	static final int GROUP44_21 = 21;
	static final int GROUP44_22 = 22;
	static final int GROUP45_0 = 0;
	static final int GROUP45_1 = 1;
	static final int GROUP45_2 = 2;
	static final int GROUP45_3 = 3;
	static final int GROUP46_0 = 0;
	static final int GROUP46_1 = 1;
	static final int GROUP46_2 = 2;
	/**
	 * GROUP46 runs 0, 1, 2, then 99 and 5, so its fourth member is far above the rest and the
	 * fifth falls back below it.
	 */
	static final int GROUP46_3 = 99;
	static final int GROUP46_4 = 5;
	static final int GROUP47_0 = 0;
	static final int GROUP47_1 = 1;
	static final int GROUP47_2 = 2;
	static final int GROUP47_3 = 3;
	static final int GROUP47_4 = 4;
	/**
	 * GROUP47 and GROUP48 each skip one value: GROUP47 has no 5 (GROUP47_5 = 6) and GROUP48 has no
	 * 6 (GROUP48_6 = 7).
	 */
	static final int GROUP47_5 = 6;
	static final int GROUP48_0 = 0;
	static final int GROUP48_1 = 1;
	static final int GROUP48_2 = 2;
	static final int GROUP48_3 = 3;
	static final int GROUP48_4 = 4;
	static final int GROUP48_5 = 5;
	static final int GROUP48_6 = 7;
	static final int GROUP49_0 = 0;
	static final int GROUP49_1 = 1;
	static final int GROUP49_2 = 2;
	static final int GROUP49_3 = 3;
	static final int GROUP49_4 = 4;
	static final int GROUP49_5 = 5;
	static final int GROUP49_6 = 6;
	static final int GROUP50_0 = 0;
	static final int GROUP50_1 = 1;
	static final int GROUP50_2 = 2;
	static final int GROUP51_0 = 0;
	static final int GROUP51_1 = 1;
	static final int GROUP51_2 = 2;
	static final int GROUP51_3 = 3;
	static final int GROUP51_4 = 4;
	static final int GROUP51_5 = 5;
	static final int GROUP51_6 = 6;
	static final int GROUP52_0 = 0;
	/**
	 * GROUP52 goes 0 and then 3 to 6, leaving 1 and 2 without a member.
	 */
	static final int GROUP52_1 = 3;
	static final int GROUP52_2 = 4;
	static final int GROUP52_3 = 5;
	static final int GROUP52_4 = 6;
	static final int GROUP53_0 = 0;
	static final int GROUP53_1 = 1;
	static final int GROUP53_2 = 2;
	static final int GROUP53_3 = 3;
	static final int GROUP54_0 = 0;
	static final int GROUP54_1 = 1;
	static final int GROUP54_2 = 2;
	static final int GROUP55_0 = 0;
	static final int GROUP55_1 = 1;
	static final int GROUP55_2 = 2;
	/**
	 * GROUP55 ends at 50 rather than continuing to 3.
	 */
	static final int GROUP55_3 = 50;
	static final int GROUP56_0 = 0;
	static final int GROUP56_1 = 1;
	static final int GROUP56_2 = 2;
	static final int GROUP56_3 = 3;
	static final int GROUP56_4 = 4;
	static final int GROUP56_5 = 5;
	static final int GROUP56_6 = 6;
	static final int GROUP56_7 = 7;
	static final int GROUP56_8 = 8;
	static final int GROUP56_9 = 9;
	static final int GROUP56_10 = 10;
	static final int GROUP56_11 = 11;
	static final int GROUP56_12 = 12;
	static final int GROUP56_13 = 13;
	static final int GROUP56_14 = 14;
	static final int GROUP56_15 = 15;
	static final int GROUP56_16 = 16;
	static final int GROUP56_17 = 17;
	static final int GROUP56_18 = 18;
	static final int GROUP56_19 = 19;
	static final int GROUP56_20 = 20;
	static final int GROUP56_21 = 21;
	static final int GROUP56_22 = 22;
	static final int GROUP56_23 = 23;
	static final int GROUP56_24 = 24;
	static final int GROUP56_25 = 25;
	static final int GROUP56_26 = 26;
	static final int GROUP56_27 = 27;
	static final int GROUP56_28 = 28;
	static final int GROUP56_29 = 29;
	/**
	 * GROUP56 follows its suffix up to 29. Then GROUP56_30 is 40, GROUP56_31 and GROUP56_32 are 30
	 * and 31, 32 is skipped, and 33 to 37 are followed by 41, 45 and 46. The largest value is
	 * last, but 40 sits out of order.
	 */
	static final int GROUP56_30 = 40;
	static final int GROUP56_31 = 30;
	static final int GROUP56_32 = 31;
	static final int GROUP56_33 = 33;
	static final int GROUP56_34 = 34;
	static final int GROUP56_35 = 35;
	static final int GROUP56_36 = 36;
	static final int GROUP56_37 = 37;
	static final int GROUP56_38 = 41;
	static final int GROUP56_39 = 45;
	static final int GROUP56_40 = 46;
	/**
	 * GROUP57 is offset by one throughout: GROUP57_n = n + 1, giving the values 1 to 49.
	 */
	static final int GROUP57_0 = 1;
	static final int GROUP57_1 = 2;
	static final int GROUP57_2 = 3;
	static final int GROUP57_3 = 4;
	static final int GROUP57_4 = 5;
	static final int GROUP57_5 = 6;
	static final int GROUP57_6 = 7;
	static final int GROUP57_7 = 8;
	static final int GROUP57_8 = 9;
	static final int GROUP57_9 = 10;
	static final int GROUP57_10 = 11;
	static final int GROUP57_11 = 12;
	static final int GROUP57_12 = 13;
	static final int GROUP57_13 = 14;
	static final int GROUP57_14 = 15;
	static final int GROUP57_15 = 16;
	static final int GROUP57_16 = 17;
	static final int GROUP57_17 = 18;
	static final int GROUP57_18 = 19;
	static final int GROUP57_19 = 20;
	static final int GROUP57_20 = 21;
	static final int GROUP57_21 = 22;
	static final int GROUP57_22 = 23;
	static final int GROUP57_23 = 24;
	static final int GROUP57_24 = 25;
	static final int GROUP57_25 = 26;
	static final int GROUP57_26 = 27;
	static final int GROUP57_27 = 28;
	static final int GROUP57_28 = 29;
	static final int GROUP57_29 = 30;
	static final int GROUP57_30 = 31;
	static final int GROUP57_31 = 32;
	static final int GROUP57_32 = 33;
	static final int GROUP57_33 = 34;
	static final int GROUP57_34 = 35;
	static final int GROUP57_35 = 36;
	static final int GROUP57_36 = 37;
	static final int GROUP57_37 = 38;
	static final int GROUP57_38 = 39;
	static final int GROUP57_39 = 40;
	static final int GROUP57_40 = 41;
	static final int GROUP57_41 = 42;
	static final int GROUP57_42 = 43;
	static final int GROUP57_43 = 44;
	static final int GROUP57_44 = 45;
	static final int GROUP57_45 = 46;
	static final int GROUP57_46 = 47;
	static final int GROUP57_47 = 48;
	static final int GROUP57_48 = 49;
	/**
	 * GROUP58 is the plain sequence GROUP58_n = n for n from 0 to 35, the longest group in the
	 * class whose values equal their suffixes.
	 */
	static final int GROUP58_0 = 0;
	static final int GROUP58_1 = 1;
	static final int GROUP58_2 = 2;
	static final int GROUP58_3 = 3;
	static final int GROUP58_4 = 4;
	static final int GROUP58_5 = 5;
	static final int GROUP58_6 = 6;
	static final int GROUP58_7 = 7;
	static final int GROUP58_8 = 8;
	static final int GROUP58_9 = 9;
	static final int GROUP58_10 = 10;
	static final int GROUP58_11 = 11;
	static final int GROUP58_12 = 12;
	static final int GROUP58_13 = 13;
	static final int GROUP58_14 = 14;
	static final int GROUP58_15 = 15;
	static final int GROUP58_16 = 16;
	static final int GROUP58_17 = 17;
	static final int GROUP58_18 = 18;
	static final int GROUP58_19 = 19;
	static final int GROUP58_20 = 20;
	static final int GROUP58_21 = 21;
	static final int GROUP58_22 = 22;
	static final int GROUP58_23 = 23;
	static final int GROUP58_24 = 24;
	static final int GROUP58_25 = 25;
	static final int GROUP58_26 = 26;
	static final int GROUP58_27 = 27;
	static final int GROUP58_28 = 28;
	static final int GROUP58_29 = 29;
	static final int GROUP58_30 = 30;
	static final int GROUP58_31 = 31;
	static final int GROUP58_32 = 32;
	static final int GROUP58_33 = 33;
	static final int GROUP58_34 = 34;
	static final int GROUP58_35 = 35;
}
