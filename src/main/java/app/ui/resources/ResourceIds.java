/*
 * Declares data only: a final class with 405 int constants and 143 int arrays, and no methods or
 * declared constructor. The ID_ constants hold small indexes from 0 to 73, and many names share a
 * value. The IDS_ arrays hold larger int values, and some values and whole runs recur between
 * arrays. Nothing here ties a constant to an array, so any pairing and any bounds check belong to
 * the code that reads them. The ID_ constants are compile-time constants that the compiler copies
 * into callers, while the arrays are only built when the class is initialized.
 */
package app.ui.resources;

// Attribute index constants and attribute id arrays used when reading styled attributes.
public final class ResourceIds {

    /**
     * Each ID_ field is a compile-time constant, so code that uses it gets the literal copied in
     * when it is compiled. Changing a value here has no effect on already-compiled users until
     * they are recompiled. Reading one of these fields also does not trigger this class's
     * initialization. Reading down the uppercase names ending in 0, ID_A0 to ID_P0 run from 6 to
     * 21 in steps of one.
     */
    public static final int ID_A0 = 6;
    /**
     * ID_V1, ID_W1, ID_X1 and ID_a1 to ID_z1 form a gapless run from 0 to 28, and ID_A1 to ID_I1
     * continue it from 29 to 37. No name ending in 1 holds 38, so ID_J1 to ID_L1 resume at 39, 40
     * and 41.
     */
    public static final int ID_A1 = 29;
    /**
     * ID_q2 to ID_z2 hold 0 to 9, and ID_A2, ID_B2 and ID_C2 continue with 10, 11 and 12. ID_D2
     * and ID_E2 then skip to 15 and 16, so no name ending in 2 holds 13 or 14.
     */
    public static final int ID_A2 = 10;
    /**
     * ID_A3 and ID_A6 both equal 3, and the same pairing repeats for the B, C and D names with 4,
     * 5 and 6. Because the values are equal constants, a switch that used both names of a pair as
     * case labels would fail to compile with a duplicate label.
     */
    public static final int ID_A3 = 3;
    /**
     * ID_t4 to ID_x4 hold 0 to 4, ID_y4 skips to 6, ID_z4 is 7, and ID_A4, ID_B4 and ID_C4
     * continue at 8, 9 and 10. The lowercase ID_d4 to ID_f4 repeat those same three values.
     */
    public static final int ID_A4 = 8;
    /**
     * ID_o5 to ID_z5 run from 1 to 12, and ID_A5 to ID_P5 continue from 13 to 28. No name ending
     * in 5 holds 0, 29 or 30.
     */
    public static final int ID_A5 = 13;
    public static final int ID_A6 = 3;
    /**
     * ID_d7 to ID_z7 form a gapless run from 0 to 22, and ID_A7 to ID_D7 carry it on from 23 to
     * 26.
     */
    public static final int ID_A7 = 23;
    /**
     * ID_a8 to ID_z8 hold 5 to 30, ID_A8 to ID_Z8 hold 31 to 56 with no gap, and ID_a9 carries the
     * count on at 57. No name ending in 8 holds a value from 0 to 4.
     */
    public static final int ID_A8 = 31;
    public static final int ID_B0 = 7;
    public static final int ID_B1 = 30;
    public static final int ID_B2 = 11;
    public static final int ID_B3 = 4;
    public static final int ID_B4 = 9;
    public static final int ID_B5 = 14;
    public static final int ID_B6 = 4;
    public static final int ID_B7 = 24;
    public static final int ID_B8 = 32;
    public static final int ID_C0 = 8;
    public static final int ID_C1 = 31;
    public static final int ID_C2 = 12;
    public static final int ID_C3 = 5;
    public static final int ID_C4 = 10;
    public static final int ID_C5 = 15;
    public static final int ID_C6 = 5;
    public static final int ID_C7 = 25;
    public static final int ID_C8 = 33;
    /**
     * ID_D0 continues the uppercase-0 run at 9. There is no ID_D4, so the D names jump from ID_D3
     * straight to ID_D5.
     */
    public static final int ID_D0 = 9;
    public static final int ID_D1 = 32;
    /**
     * ID_D2 breaks the run that ID_C2 ends at 12 and jumps to 15. Any reader that expects
     * consecutive values across the suffix-2 names would be off by two from here on.
     */
    public static final int ID_D2 = 15;
    public static final int ID_D3 = 6;
    public static final int ID_D5 = 16;
    public static final int ID_D6 = 6;
    public static final int ID_D7 = 26;
    public static final int ID_D8 = 34;
    public static final int ID_E0 = 10;
    public static final int ID_E1 = 33;
    public static final int ID_E2 = 16;
    public static final int ID_E3 = 7;
    public static final int ID_E5 = 17;
    /**
     * ID_E8 sits in the unbroken 31-to-56 run of uppercase names ending in 8; as E is the fifth
     * letter, its value is 31 plus 4.
     */
    public static final int ID_E8 = 35;
    public static final int ID_F0 = 11;
    public static final int ID_F1 = 34;
    public static final int ID_F3 = 8;
    public static final int ID_F5 = 18;
    /**
     * ID_F7 to ID_P7 run from 0 to 10. ID_Q7 is then 12 and ID_R7 is 14, skipping 11 and 13, which
     * ID_o7 and ID_q7 hold in the lowercase run.
     */
    public static final int ID_F7 = 0;
    public static final int ID_F8 = 36;
    /**
     * The bare-letter names ID_G to ID_Z hold 0 to 19. ID_a0 to ID_g0 then continue that count
     * from 20 to 26, although their names end in a digit.
     */
    public static final int ID_G = 0;
    public static final int ID_G0 = 12;
    public static final int ID_G1 = 35;
    /**
     * Zero is held by ID_G, ID_G2, ID_G4 and many more names further down. A zero value therefore
     * says nothing about which constant it came from.
     */
    public static final int ID_G2 = 0;
    public static final int ID_G3 = 9;
    public static final int ID_G4 = 0;
    public static final int ID_G5 = 19;
    public static final int ID_G7 = 1;
    public static final int ID_G8 = 37;
    /**
     * ID_H is 1, the second step of the bare-letter run that starts with ID_G at 0.
     */
    public static final int ID_H = 1;
    public static final int ID_H0 = 13;
    public static final int ID_H1 = 36;
    public static final int ID_H3 = 10;
    public static final int ID_H4 = 1;
    public static final int ID_H5 = 20;
    /**
     * ID_H6 to ID_Q6 run from 0 to 9. ID_A6 to ID_D6 hold 3 to 6, so they also equal ID_K6 to
     * ID_N6.
     */
    public static final int ID_H6 = 0;
    public static final int ID_H7 = 2;
    public static final int ID_H8 = 38;
    public static final int ID_I = 2;
    public static final int ID_I0 = 14;
    public static final int ID_I1 = 37;
    public static final int ID_I3 = 11;
    public static final int ID_I5 = 21;
    public static final int ID_I6 = 1;
    public static final int ID_I7 = 3;
    public static final int ID_I8 = 39;
    public static final int ID_J = 3;
    public static final int ID_J0 = 15;
    public static final int ID_J1 = 39;
    public static final int ID_J3 = 12;
    /**
     * ID_J4 and ID_K4 hold 0 and 1. ID_N4, ID_R4 and ID_W4 restart at 0 in the same way, so
     * several short suffix-4 runs overlap.
     */
    public static final int ID_J4 = 0;
    public static final int ID_J5 = 22;
    public static final int ID_J6 = 2;
    public static final int ID_J7 = 4;
    public static final int ID_J8 = 40;
    public static final int ID_K = 4;
    public static final int ID_K0 = 16;
    public static final int ID_K1 = 40;
    public static final int ID_K3 = 13;
    public static final int ID_K4 = 1;
    public static final int ID_K5 = 23;
    public static final int ID_K6 = 3;
    public static final int ID_K7 = 5;
    public static final int ID_K8 = 41;
    public static final int ID_L = 5;
    public static final int ID_L0 = 17;
    public static final int ID_L1 = 41;
    /**
     * ID_L2, ID_M2 and ID_N2 hold 0, 1 and 2, the same values as ID_n2 and ID_o2 and as the start
     * of the ID_q2 run.
     */
    public static final int ID_L2 = 0;
    public static final int ID_L3 = 14;
    public static final int ID_L5 = 24;
    public static final int ID_L6 = 4;
    public static final int ID_L7 = 6;
    public static final int ID_L8 = 42;
    public static final int ID_M = 6;
    public static final int ID_M0 = 18;
    public static final int ID_M2 = 1;
    public static final int ID_M3 = 15;
    public static final int ID_M5 = 25;
    public static final int ID_M6 = 5;
    public static final int ID_M7 = 7;
    public static final int ID_M8 = 43;
    public static final int ID_N = 7;
    public static final int ID_N0 = 19;
    public static final int ID_N2 = 2;
    public static final int ID_N3 = 16;
    /**
     * ID_N4, ID_O4 and ID_P4 hold 0, 1 and 2. ID_R4, ID_S4 and ID_T4 repeat the same three values.
     */
    public static final int ID_N4 = 0;
    public static final int ID_N5 = 26;
    public static final int ID_N6 = 6;
    public static final int ID_N7 = 8;
    public static final int ID_N8 = 44;
    public static final int ID_O = 8;
    public static final int ID_O0 = 20;
    /**
     * ID_O1, ID_P1 and ID_Q1 hold 0, 1 and 2, which are the same values as ID_V1, ID_W1 and ID_X1
     * at the head of the long suffix-1 run.
     */
    public static final int ID_O1 = 0;
    /**
     * ID_x3, ID_y3 and ID_z3 hold 0 to 2, and ID_A3 to ID_N3 continue from 3 to 16. ID_O3 then
     * jumps to 19, and no name ending in 3 holds 17 or 18.
     */
    public static final int ID_O3 = 19;
    public static final int ID_O4 = 1;
    public static final int ID_O5 = 27;
    public static final int ID_O6 = 7;
    public static final int ID_O7 = 9;
    public static final int ID_O8 = 45;
    public static final int ID_P = 9;
    public static final int ID_P0 = 21;
    public static final int ID_P1 = 1;
    public static final int ID_P3 = 20;
    public static final int ID_P4 = 2;
    public static final int ID_P5 = 28;
    public static final int ID_P6 = 8;
    public static final int ID_P7 = 10;
    public static final int ID_P8 = 46;
    public static final int ID_Q = 10;
    public static final int ID_Q0 = 23;
    public static final int ID_Q1 = 2;
    public static final int ID_Q3 = 21;
    /**
     * ID_Q5 to ID_U5 hold 31 to 35, the top of the suffix-5 values, after the gap that ID_P5
     * leaves at 28.
     */
    public static final int ID_Q5 = 31;
    public static final int ID_Q6 = 9;
    public static final int ID_Q7 = 12;
    public static final int ID_Q8 = 47;
    public static final int ID_R = 11;
    public static final int ID_R4 = 0;
    public static final int ID_R5 = 32;
    public static final int ID_R7 = 14;
    public static final int ID_R8 = 48;
    public static final int ID_S = 12;
    /**
     * ID_S1 and ID_T1 restart at 0 and 1, separately from the O1 and V1 groups that also begin at
     * 0.
     */
    public static final int ID_S1 = 0;
    public static final int ID_S3 = 0;
    public static final int ID_S4 = 1;
    public static final int ID_S5 = 33;
    public static final int ID_S8 = 49;
    public static final int ID_T = 13;
    public static final int ID_T1 = 1;
    public static final int ID_T3 = 1;
    public static final int ID_T4 = 2;
    public static final int ID_T5 = 34;
    /**
     * ID_T7 and ID_V7 are both 0, and ID_W7 to ID_Z7 then run 1 to 4. The same values appear again
     * in ID_d7 to ID_h7.
     */
    public static final int ID_T7 = 0;
    public static final int ID_T8 = 50;
    public static final int ID_U = 14;
    public static final int ID_U3 = 2;
    public static final int ID_U5 = 35;
    public static final int ID_U8 = 51;
    public static final int ID_V = 15;
    public static final int ID_V0 = 0;
    public static final int ID_V1 = 0;
    public static final int ID_V3 = 3;
    public static final int ID_V7 = 0;
    public static final int ID_V8 = 52;
    public static final int ID_W = 16;
    public static final int ID_W1 = 1;
    public static final int ID_W4 = 0;
    public static final int ID_W7 = 1;
    public static final int ID_W8 = 53;
    public static final int ID_X = 17;
    public static final int ID_X1 = 2;
    public static final int ID_X3 = 1;
    public static final int ID_X4 = 1;
    public static final int ID_X7 = 2;
    public static final int ID_X8 = 54;
    public static final int ID_Y = 18;
    /**
     * ID_Y0 and ID_Z0 hold 0 and 1. This is a separate restart from ID_V0 at 0, and it does not
     * continue the A0-to-Q0 run.
     */
    public static final int ID_Y0 = 0;
    public static final int ID_Y3 = 2;
    public static final int ID_Y4 = 2;
    public static final int ID_Y7 = 3;
    public static final int ID_Y8 = 55;
    public static final int ID_Z = 19;
    public static final int ID_Z0 = 1;
    public static final int ID_Z3 = 3;
    public static final int ID_Z4 = 3;
    public static final int ID_Z6 = 0;
    public static final int ID_Z7 = 4;
    public static final int ID_Z8 = 56;
    /**
     * ID_a0 is 20, one past ID_Z at 19. ID_a0 to ID_g0 extend the bare-letter run, so ID_a0 does
     * not belong with the lowercase-0 names that start again at ID_i0.
     */
    public static final int ID_a0 = 20;
    public static final int ID_a1 = 3;
    public static final int ID_a4 = 4;
    /**
     * ID_a5 is 4, equal to ID_r5 in the o5-to-z5 run, so the two names cannot be told apart by
     * value.
     */
    public static final int ID_a5 = 4;
    /**
     * ID_a7 and ID_b7 hold 1 and 2, matching ID_e7 and ID_f7 and also ID_W7 and ID_X7.
     */
    public static final int ID_a7 = 1;
    /**
     * ID_a8 is 5 and opens the gapless run that continues through ID_Z8 at 56.
     */
    public static final int ID_a8 = 5;
    /**
     * ID_a9 to ID_e9 hold 57 to 61, and ID_f9 skips to 64; no name in the class holds 62 or 63.
     * ID_g9 to ID_o9 then run to 73, the largest value here. An array read at index 73 needs at
     * least 74 elements, or it throws ArrayIndexOutOfBoundsException.
     */
    public static final int ID_a9 = 57;
    public static final int ID_b0 = 21;
    public static final int ID_b1 = 4;
    public static final int ID_b4 = 5;
    /**
     * ID_b6 is 0, like ID_f6, ID_h6, ID_j6, ID_n6 and ID_Z6. Several suffix-6 names therefore
     * share index 0.
     */
    public static final int ID_b6 = 0;
    public static final int ID_b7 = 2;
    public static final int ID_b8 = 6;
    public static final int ID_b9 = 58;
    public static final int ID_c0 = 22;
    public static final int ID_c1 = 5;
    /**
     * ID_a4 and ID_b4 hold 4 and 5, and ID_c4 then skips to 7. ID_d4, ID_e4 and ID_f4 continue at
     * 8, 9 and 10.
     */
    public static final int ID_c4 = 7;
    public static final int ID_c8 = 7;
    public static final int ID_c9 = 59;
    public static final int ID_d0 = 23;
    public static final int ID_d1 = 6;
    /**
     * ID_d3, ID_e3 and ID_f3 hold 0 to 2, and ID_i3 to ID_m3 restart at 0 and run to 4.
     */
    public static final int ID_d3 = 0;
    public static final int ID_d4 = 8;
    public static final int ID_d7 = 0;
    public static final int ID_d8 = 8;
    public static final int ID_d9 = 60;
    public static final int ID_e0 = 24;
    public static final int ID_e1 = 7;
    public static final int ID_e3 = 1;
    public static final int ID_e4 = 9;
    public static final int ID_e7 = 1;
    public static final int ID_e8 = 9;
    public static final int ID_e9 = 61;
    public static final int ID_f0 = 25;
    public static final int ID_f1 = 8;
    public static final int ID_f3 = 2;
    public static final int ID_f4 = 10;
    public static final int ID_f6 = 0;
    public static final int ID_f7 = 2;
    public static final int ID_f8 = 10;
    public static final int ID_f9 = 64;
    public static final int ID_g0 = 26;
    public static final int ID_g1 = 9;
    public static final int ID_g7 = 3;
    public static final int ID_g8 = 11;
    public static final int ID_g9 = 65;
    /**
     * ID_h1 is 10, within the unbroken suffix-1 run that goes from ID_V1 through ID_I1.
     */
    public static final int ID_h1 = 10;
    /**
     * ID_h4 to ID_q4 form a gapless run from 0 to 9.
     */
    public static final int ID_h4 = 0;
    public static final int ID_h6 = 0;
    public static final int ID_h7 = 4;
    public static final int ID_h8 = 12;
    public static final int ID_h9 = 66;
    /**
     * ID_i0 to ID_q0 hold 1 to 9, and none of them holds 0. ID_u0 to ID_z0 restart at 0 and run to
     * 5.
     */
    public static final int ID_i0 = 1;
    public static final int ID_i1 = 11;
    public static final int ID_i3 = 0;
    public static final int ID_i4 = 1;
    public static final int ID_i7 = 5;
    public static final int ID_i8 = 13;
    public static final int ID_i9 = 67;
    public static final int ID_j0 = 2;
    public static final int ID_j1 = 12;
    public static final int ID_j3 = 1;
    public static final int ID_j4 = 2;
    public static final int ID_j6 = 0;
    public static final int ID_j7 = 6;
    public static final int ID_j8 = 14;
    public static final int ID_j9 = 68;
    public static final int ID_k0 = 3;
    public static final int ID_k1 = 13;
    public static final int ID_k3 = 2;
    public static final int ID_k4 = 3;
    public static final int ID_k7 = 7;
    public static final int ID_k8 = 15;
    public static final int ID_k9 = 69;
    /**
     * ID_l to ID_t hold 0 to 8, and ID_w, ID_x and ID_y restart at 0 and run to 2. These bare
     * lowercase names overlap in value with the bare uppercase names that start at ID_G.
     */
    public static final int ID_l = 0;
    public static final int ID_l0 = 4;
    public static final int ID_l1 = 14;
    public static final int ID_l3 = 3;
    public static final int ID_l4 = 4;
    public static final int ID_l7 = 8;
    public static final int ID_l8 = 16;
    public static final int ID_l9 = 70;
    public static final int ID_m = 1;
    public static final int ID_m0 = 5;
    public static final int ID_m1 = 15;
    public static final int ID_m3 = 4;
    public static final int ID_m4 = 5;
    public static final int ID_m7 = 9;
    public static final int ID_m8 = 17;
    public static final int ID_m9 = 71;
    public static final int ID_n = 2;
    public static final int ID_n0 = 6;
    public static final int ID_n1 = 16;
    /**
     * ID_n2 and ID_o2 hold 0 and 1, separate from the ID_q2 run that restarts at 0 a few names
     * later.
     */
    public static final int ID_n2 = 0;
    public static final int ID_n4 = 6;
    public static final int ID_n6 = 0;
    public static final int ID_n7 = 10;
    public static final int ID_n8 = 18;
    public static final int ID_n9 = 72;
    public static final int ID_o = 3;
    public static final int ID_o0 = 7;
    public static final int ID_o1 = 17;
    public static final int ID_o2 = 1;
    public static final int ID_o4 = 7;
    /**
     * ID_o5 is 1 and opens the suffix-5 run that reaches ID_U5 at 35 with gaps at 29 and 30.
     */
    public static final int ID_o5 = 1;
    public static final int ID_o6 = 1;
    public static final int ID_o7 = 11;
    public static final int ID_o8 = 19;
    public static final int ID_o9 = 73;
    public static final int ID_p = 4;
    public static final int ID_p0 = 8;
    public static final int ID_p1 = 18;
    /**
     * ID_p3 to ID_v3 form a gapless run from 0 to 6.
     */
    public static final int ID_p3 = 0;
    public static final int ID_p4 = 8;
    public static final int ID_p5 = 2;
    public static final int ID_p6 = 2;
    public static final int ID_p7 = 12;
    public static final int ID_p8 = 20;
    public static final int ID_q = 5;
    public static final int ID_q0 = 9;
    public static final int ID_q1 = 19;
    public static final int ID_q2 = 0;
    public static final int ID_q3 = 1;
    public static final int ID_q4 = 9;
    public static final int ID_q5 = 3;
    public static final int ID_q6 = 3;
    public static final int ID_q7 = 13;
    public static final int ID_q8 = 21;
    /**
     * ID_q9, ID_r9 and ID_s9 hold 0, 1 and 2, far from the 57-to-73 range of ID_a9 to ID_o9. The
     * trailing digit of a name does not by itself place it in one numeric run.
     */
    public static final int ID_q9 = 0;
    public static final int ID_r = 6;
    public static final int ID_r1 = 20;
    public static final int ID_r2 = 1;
    public static final int ID_r3 = 2;
    public static final int ID_r5 = 4;
    public static final int ID_r6 = 4;
    public static final int ID_r7 = 14;
    public static final int ID_r8 = 22;
    public static final int ID_r9 = 1;
    public static final int ID_s = 7;
    public static final int ID_s1 = 21;
    public static final int ID_s2 = 2;
    public static final int ID_s3 = 3;
    public static final int ID_s5 = 5;
    public static final int ID_s6 = 5;
    public static final int ID_s7 = 15;
    public static final int ID_s8 = 23;
    public static final int ID_s9 = 2;
    public static final int ID_t = 8;
    public static final int ID_t1 = 22;
    public static final int ID_t2 = 3;
    public static final int ID_t3 = 4;
    public static final int ID_t4 = 0;
    public static final int ID_t5 = 6;
    public static final int ID_t6 = 6;
    public static final int ID_t7 = 16;
    public static final int ID_t8 = 24;
    /**
     * ID_u0 is 0 and starts the six-value run that ends with ID_z0 at 5.
     */
    public static final int ID_u0 = 0;
    public static final int ID_u1 = 23;
    public static final int ID_u2 = 4;
    public static final int ID_u3 = 5;
    public static final int ID_u4 = 1;
    public static final int ID_u5 = 7;
    public static final int ID_u6 = 7;
    public static final int ID_u7 = 17;
    public static final int ID_u8 = 25;
    public static final int ID_v0 = 1;
    public static final int ID_v1 = 24;
    public static final int ID_v2 = 5;
    public static final int ID_v3 = 6;
    public static final int ID_v4 = 2;
    public static final int ID_v5 = 8;
    public static final int ID_v6 = 8;
    public static final int ID_v7 = 18;
    public static final int ID_v8 = 26;
    public static final int ID_w = 0;
    public static final int ID_w0 = 2;
    public static final int ID_w1 = 25;
    public static final int ID_w2 = 6;
    public static final int ID_w4 = 3;
    public static final int ID_w5 = 9;
    public static final int ID_w6 = 9;
    public static final int ID_w7 = 19;
    public static final int ID_w8 = 27;
    public static final int ID_x = 1;
    public static final int ID_x0 = 3;
    public static final int ID_x1 = 26;
    public static final int ID_x2 = 7;
    /**
     * ID_x3 is 0 and starts the run that continues through ID_z3 into ID_A3 and beyond up to ID_N3
     * at 16.
     */
    public static final int ID_x3 = 0;
    public static final int ID_x4 = 4;
    public static final int ID_x5 = 10;
    public static final int ID_x7 = 20;
    public static final int ID_x8 = 28;
    public static final int ID_y = 2;
    public static final int ID_y0 = 4;
    public static final int ID_y1 = 27;
    public static final int ID_y2 = 8;
    public static final int ID_y3 = 1;
    public static final int ID_y4 = 6;
    public static final int ID_y5 = 11;
    public static final int ID_y7 = 21;
    public static final int ID_y8 = 29;
    public static final int ID_z0 = 5;
    public static final int ID_z1 = 28;
    public static final int ID_z2 = 9;
    public static final int ID_z3 = 2;
    public static final int ID_z4 = 7;
    public static final int ID_z5 = 12;
    public static final int ID_z6 = 2;
    public static final int ID_z7 = 22;
    /**
     * ID_z8 is 30, the last lowercase value before ID_A8 continues at 31.
     */
    public static final int ID_z8 = 30;

    /**
     * Each IDS_ field is final, but that fixes only the reference: every reader shares one array
     * instance, so writing an element would change it for all of them. Unlike the ID_ constants,
     * these arrays are created when the class is initialized, which the first read of any IDS_
     * field triggers. IDS_a holds 29 values, so its valid indexes are 0 to 28.
     */
    public static final int[] IDS_a = {2130968649, 2130968656, 2130968657, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130968949, 2130968969, 2130968970, 2130969002, 2130969134, 2130969142, 2130969148, 2130969149, 2130969153, 2130969172, 2130969195, 2130969326, 2130969480, 2130969530, 2130969537, 2130969538, 2130969660, 2130969664, 2130969800, 2130969814};
    /**
     * IDS_b has one element, so only index 0 is valid, and reading index 1 throws
     * ArrayIndexOutOfBoundsException. The same value is also the first element of IDS_h2, IDS_b3
     * and IDS_n5.
     */
    public static final int[] IDS_b = {16842931};
    /**
     * IDS_c's single value is also the first element of IDS_T0.
     */
    public static final int[] IDS_c = {16843071};
    /**
     * IDS_d has length 0, so every index throws and a loop over it runs zero times. IDS_z is also
     * empty but is a separate instance, so comparing the two with == gives false.
     */
    public static final int[] IDS_d = new int[0];
    /**
     * IDS_e holds six values. Its first two equal IDS_a[0] and IDS_a[1], its last three also occur
     * in IDS_a, and index 2 holds a value that IDS_a does not contain. The same value can
     * therefore sit at a different index in each array.
     */
    public static final int[] IDS_e = {2130968649, 2130968656, 2130968818, 2130969134, 2130969664, 2130969814};
    public static final int[] IDS_f = {2130969030, 2130969179};
    /**
     * IDS_g holds eight values, with one value below the 2130968000 range first and seven from
     * that range after it.
     */
    public static final int[] IDS_g = {16842994, 2130968724, 2130968727, 2130969314, 2130969315, 2130969476, 2130969602, 2130969610};
    /**
     * IDS_h has the same six values in the same order as IDS_T6, but they are two separate arrays.
     * Arrays.equals reports them equal while == does not, and a change to one array is not seen
     * through the other.
     */
    public static final int[] IDS_h = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * IDS_i[1] holds the same value as IDS_j[0] and the single element of IDS_U6.
     */
    public static final int[] IDS_i = {16842960, 16843161};
    public static final int[] IDS_j = {16843161, 16843849, 16843850, 16843851};
    /**
     * IDS_k holds nine values, and index 3 holds 2130969002, which also occurs in IDS_a, IDS_k2,
     * IDS_l2 and several other arrays below.
     */
    public static final int[] IDS_k = {16842964, 16843919, 16844096, 2130969002, 2130969031, 2130969303, 2130969304, 2130969305, 2130969650};
    public static final int[] IDS_u = {2130969641, 2130969642, 2130969646, 2130969647};
    public static final int[] IDS_v = {2130969299, 2130969300, 2130969301};
    /**
     * IDS_z is empty like IDS_d, so any index read from it throws.
     */
    public static final int[] IDS_z = new int[0];
    public static final int[] IDS_A = {16843033, 2130969629, 2130969797, 2130969798};
    public static final int[] IDS_B = {16843074, 2130969791, 2130969792, 2130969793};
    public static final int[] IDS_C = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * IDS_D holds 22 values, indexes 0 to 21. Four of its last six values also appear at the end
     * of IDS_E7, but IDS_E7 lacks the two in between.
     */
    public static final int[] IDS_D = {16842804, 2130968642, 2130968643, 2130968644, 2130968645, 2130968646, 2130968982, 2130968983, 2130968984, 2130968985, 2130968987, 2130968988, 2130968989, 2130968990, 2130969006, 2130969065, 2130969101, 2130969110, 2130969224, 2130969307, 2130969706, 2130969761};
    /**
     * IDS_E holds 127 values, indexes 0 to 126. Its values rise in steps that are mostly one, with
     * gaps; for example 2130968591 is absent between 2130968590 and 2130968592.
     */
    public static final int[] IDS_E = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968617, 2130968618, 2130968619, 2130968620, 2130968640, 2130968697, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968729, 2130968730, 2130968765, 2130968776, 2130968831, 2130968832, 2130968833, 2130968835, 2130968836, 2130968837, 2130968838, 2130968863, 2130968865, 2130968887, 2130968918, 2130968966, 2130968967, 2130968968, 2130968972, 2130968977, 2130968995, 2130968996, 2130968999, 2130969000, 2130969001, 2130969148, 2130969166, 2130969310, 2130969311, 2130969312, 2130969313, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969507, 2130969508, 2130969509, 2130969529, 2130969531, 2130969545, 2130969547, 2130969548, 2130969549, 2130969574, 2130969575, 2130969576, 2130969577, 2130969621, 2130969622, 2130969671, 2130969729, 2130969731, 2130969732, 2130969733, 2130969735, 2130969736, 2130969737, 2130969738, 2130969749, 2130969750, 2130969817, 2130969818, 2130969820, 2130969821, 2130969868, 2130969882, 2130969883, 2130969884, 2130969885, 2130969886, 2130969887, 2130969888, 2130969889, 2130969890, 2130969891};
    public static final int[] IDS_F = {2130968638, 2130968650, 2130968660, 2130968661, 2130968662, 2130968663, 2130968664, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130969150, 2130969151, 2130969223, 2130969388, 2130969392, 2130969486, 2130969488, 2130969866, 2130969867};
    public static final int[] IDS_h0 = {16843065, 2130969139, 2130969173, 2130969178, 2130969420, 2130969594, 2130969596, 2130969829, 2130969832, 2130969839};
    public static final int[] IDS_r0 = {2130968616, 2130968658, 2130969002, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969143, 2130969414, 2130969479, 2130969499, 2130969501, 2130969502, 2130969559};
    public static final int[] IDS_s0 = {16843072, 2130968893, 2130969189, 2130969581, 2130969589};
    /**
     * IDS_t0 and IDS_y6 begin with the same five values in the same order, then differ from index
     * 5 on.
     */
    public static final int[] IDS_t0 = {16843039, 16843040, 16843840, 2130968658, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968689, 2130968690, 2130968691, 2130968692, 2130969117, 2130969334, 2130969335, 2130969336, 2130969499, 2130969501, 2130969502, 2130969506, 2130969581, 2130969589, 2130969593};
    public static final int[] IDS_R0 = {2130968621};
    public static final int[] IDS_S0 = {2130969544, 2130969592};
    public static final int[] IDS_T0 = {16843071, 16843072, 2130968740, 2130968741, 2130968742, 2130968744, 2130968745, 2130968746, 2130968909, 2130968910, 2130968912, 2130968913, 2130968915};
    public static final int[] IDS_U0 = {2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758};
    public static final int[] IDS_W0 = {16843016, 2130968762, 2130968763, 2130968764};
    public static final int[] IDS_X0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968768, 2130968769, 2130968773, 2130968774, 2130968777, 2130968778, 2130968779, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968792, 2130968793, 2130968794, 2130968796, 2130968811, 2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130969019, 2130969140, 2130969154, 2130969158, 2130969561, 2130969581, 2130969589, 2130969599, 2130969751, 2130969766};
    /**
     * IDS_M1 holds seven values. Its first value and last two are also found in IDS_R3, which
     * holds four values.
     */
    public static final int[] IDS_M1 = {2130968767, 2130968788, 2130968789, 2130968790, 2130969578, 2130969611, 2130969612};
    public static final int[] IDS_N1 = {2130969174, 2130969176, 2130969177};
    public static final int[] IDS_R1 = {2130968807, 2130968810};
    public static final int[] IDS_U1 = {2130968808, 2130969366, 2130969579};
    public static final int[] IDS_Y1 = {2130968822, 2130968823, 2130968824, 2130968916, 2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969050, 2130969112, 2130969391, 2130969568, 2130969570, 2130969651, 2130969800, 2130969802, 2130969803, 2130969810, 2130969813, 2130969816};
    public static final int[] IDS_Z1 = {2130969237, 2130969238};
    public static final int[] IDS_a2 = {16843173, 16843551, 16844359, 2130968623, 2130969219};
    public static final int[] IDS_b2 = {16843015, 2130968721, 2130968731, 2130968732};
    /**
     * IDS_c2, IDS_d2 and IDS_f2 all begin with 16842948 and share long runs of the same values,
     * but each is its own array. An edit to one does not carry over to the others, and the same
     * value can sit at different indexes in each.
     */
    public static final int[] IDS_c2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968627, 2130968630, 2130968678, 2130968679, 2130968680, 2130968760, 2130968898, 2130968899, 2130968981, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969130, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969297, 2130969302, 2130969470, 2130969471, 2130969515, 2130969522, 2130969527, 2130969539, 2130969540, 2130969541, 2130969842, 2130969844, 2130969846, 2130969873};
    /**
     * IDS_d2 differs from IDS_c2 from index 1 onward: it has 16842965 where IDS_c2 has 16842960.
     * Index positions therefore shift between the two arrays after that point.
     */
    public static final int[] IDS_d2 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968678, 2130968679, 2130968680, 2130968760, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804, 2130968895, 2130968898, 2130968899, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969130, 2130969231, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969297, 2130969298, 2130969302};
    public static final int[] IDS_e2 = {2130968901, 2130969526};
    /**
     * IDS_f2 adds 16843189 and 16843190 after 16843072, which IDS_c2 lacks. Every later shared
     * value therefore sits two or more indexes further along than it does in IDS_c2.
     */
    public static final int[] IDS_f2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968627, 2130968630, 2130968678, 2130968679, 2130968680, 2130968760, 2130968894, 2130968898, 2130968899, 2130968965, 2130968981, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969130, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969281, 2130969282, 2130969283, 2130969284, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969297, 2130969302, 2130969470, 2130969471, 2130969515, 2130969522, 2130969527, 2130969541, 2130969639, 2130969844, 2130969846};
    public static final int[] IDS_g2 = {2130969218, 2130969649};
    public static final int[] IDS_h2 = {16842931, 2130969234, 2130969235, 2130969236, 2130969285, 2130969295, 2130969296};
    public static final int[] IDS_i2 = {2130968637, 2130968943, 2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130968950, 2130968951, 2130968952, 2130969418};
    public static final int[] IDS_j2 = {2130968635, 2130968636, 2130968677, 2130968830, 2130968986, 2130969116, 2130969620, 2130969772};
    /**
     * IDS_k2 holds only 2130969002, so only index 0 is valid.
     */
    public static final int[] IDS_k2 = {2130969002};
    public static final int[] IDS_l2 = {2130968821, 2130969002, 2130969041, 2130969042, 2130969140, 2130969599, 2130969603};
    /**
     * IDS_m2 holds two values, and IDS_F2's single element equals IDS_m2[0].
     */
    public static final int[] IDS_m2 = {2130968681, 2130968682};
    public static final int[] IDS_p2 = {16842766, 2130968658, 2130968659, 2130968696, 2130969002, 2130969019, 2130969058, 2130969059, 2130969140, 2130969152, 2130969390, 2130969536, 2130969561, 2130969581, 2130969589, 2130969599, 2130969861};
    public static final int[] IDS_F2 = {2130968681};
    public static final int[] IDS_H2 = {2130969206, 2130969308};
    public static final int[] IDS_I2 = {2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108};
    public static final int[] IDS_J2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969100, 2130969109, 2130969110, 2130969111, 2130969851};
    public static final int[] IDS_K2 = {16843017, 16843264, 2130969114};
    /**
     * IDS_O2 holds three values, and IDS_P2 is the same list without the middle one. For example,
     * 16842961 sits at index 2 here but at index 1 in IDS_P2, so one index does not pick the same
     * value in both arrays.
     */
    public static final int[] IDS_O2 = {16842755, 16842960, 16842961};
    public static final int[] IDS_P2 = {16842755, 16842961};
    public static final int[] IDS_Q2 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] IDS_R2 = {16843173, 16844052};
    public static final int[] IDS_S2 = {2130968625, 2130968693, 2130968715, 2130968917, 2130968938, 2130969167, 2130969168, 2130969169, 2130969170, 2130969497, 2130969563, 2130969564, 2130969565, 2130969875};
    public static final int[] IDS_T2 = {2130969334, 2130969335, 2130969336, 2130969499, 2130969501, 2130969502, 2130969504, 2130969506};
    /**
     * IDS_U2 holds 19 values: ten consecutive values from 16843551 to 16843560, two more from the
     * same range, and seven larger ones.
     */
    public static final int[] IDS_U2 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968942, 2130969115, 2130969470, 2130969472, 2130969842, 2130969844, 2130969846};
    /**
     * IDS_V2 and IDS_X2 both hold 21 values and agree at indexes 0 to 15. At index 16 IDS_V2 has
     * 2130969877 and IDS_X2 has 2130969876, and from there each of IDS_X2's last five values is
     * one less than IDS_V2's.
     */
    public static final int[] IDS_V2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968942, 2130969115, 2130969470, 2130969472, 2130969844, 2130969846, 2130969877, 2130969878, 2130969879, 2130969880, 2130969881};
    public static final int[] IDS_W2 = {2130968942, 2130968981, 2130969115, 2130969216, 2130969472, 2130969515, 2130969517, 2130969518, 2130969519, 2130969520, 2130969613, 2130969844};
    public static final int[] IDS_X2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968942, 2130969115, 2130969470, 2130969472, 2130969844, 2130969846, 2130969876, 2130969877, 2130969878, 2130969879, 2130969880};
    public static final int[] IDS_Y2 = {2130969115, 2130969472, 2130969473, 2130969474, 2130969489, 2130969491, 2130969492, 2130969848, 2130969849, 2130969850, 2130969870, 2130969871, 2130969872};
    public static final int[] IDS_Z2 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968678, 2130968679, 2130968680, 2130968760, 2130968898, 2130968899, 2130969130, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969297, 2130969302, 2130969389, 2130969394, 2130969419, 2130969423};
    public static final int[] IDS_a3 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968970, 2130968975, 2130969395, 2130969597};
    public static final int[] IDS_b3 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] IDS_c3 = {2130969171, 2130969175, 2130969838};
    /**
     * IDS_g3 holds two consecutive values, so only indexes 0 and 1 are valid.
     */
    public static final int[] IDS_g3 = {16843436, 16843437};
    public static final int[] IDS_h3 = {2130968651, 2130968652, 2130968653, 2130968654, 2130968658};
    public static final int[] IDS_n3 = {2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343};
    public static final int[] IDS_o3 = {16843296, 16843916, 2130968994, 2130969606, 2130969607, 2130969608, 2130969609};
    public static final int[] IDS_w3 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968658, 2130968659, 2130968926, 2130969002, 2130969153, 2130969155, 2130969156, 2130969157, 2130969159, 2130969160, 2130969561, 2130969581, 2130969589, 2130969652, 2130969653, 2130969815};
    public static final int[] IDS_R3 = {16842766, 2130968766, 2130969578, 2130969612};
    public static final int[] IDS_W3 = {16843277, 2130968658, 2130968953, 2130968954, 2130968955, 2130968956, 2130969485, 2130969546, 2130969892, 2130969893, 2130969894};
    public static final int[] IDS_g4 = {16843191, 16843192, 16843193, 16843194, 2130969187, 2130969199, 2130969200, 2130969207, 2130969208, 2130969213};
    public static final int[] IDS_r4 = {16843237, 2130968743, 2130968768, 2130968770, 2130968771, 2130968772, 2130968773, 2130969561, 2130969581, 2130969589, 2130969643, 2130969652, 2130969653};
    public static final int[] IDS_s4 = {16843015, 2130968721, 2130968723, 2130968725, 2130968726, 2130968731, 2130968759, 2130968775, 2130969020, 2130969027, 2130969863};
    public static final int[] IDS_D4 = {2130969644, 2130969645};
    public static final int[] IDS_E4 = {2130968971, 2130968973, 2130968974, 2130968976, 2130969225};
    public static final int[] IDS_F4 = {2130968731, 2130969863};
    /**
     * IDS_I4's pair 2130969581, 2130969589 also appears in the same order inside IDS_s0, IDS_t0,
     * IDS_X0, IDS_w3, IDS_r4, IDS_m5, IDS_x6 and other arrays.
     */
    public static final int[] IDS_I4 = {2130969581, 2130969589};
    public static final int[] IDS_L4 = {2130969776, 2130969777, 2130969778, 2130969779, 2130969833, 2130969834, 2130969835};
    /**
     * IDS_M4 and IDS_Q4 both hold three values and agree at indexes 1 and 2; they differ only at
     * index 0.
     */
    public static final int[] IDS_M4 = {16843958, 16844159, 2130969307};
    public static final int[] IDS_Q4 = {16842804, 16844159, 2130969307};
    public static final int[] IDS_U4 = {2130968658, 2130968809, 2130969217};
    public static final int[] IDS_V4 = {2130969327, 2130969329, 2130969479, 2130969661, 2130969801};
    /**
     * IDS_b5 holds six values, and each of them except 16843232 also occurs in the longer IDS_c5.
     */
    public static final int[] IDS_b5 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] IDS_c5 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968624, 2130968902, 2130969159, 2130969160, 2130969487, 2130969595, 2130969823};
    public static final int[] IDS_d5 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969535, 2130969654};
    public static final int[] IDS_e5 = {2130969424, 2130969425, 2130969426, 2130969427, 2130969428, 2130969429};
    public static final int[] IDS_f5 = {2130968627, 2130968630, 2130968981, 2130969469, 2130969471, 2130969515, 2130969539, 2130969540, 2130969541, 2130969844};
    public static final int[] IDS_g5 = {2130969490, 2130969493};
    public static final int[] IDS_h5 = {2130968633, 2130968939, 2130969231, 2130969430, 2130969470, 2130969600};
    public static final int[] IDS_i5 = {2130968957, 2130969232};
    public static final int[] IDS_j5 = {2130969703, 2130969704, 2130969705};
    public static final int[] IDS_k5 = {16843093, 16843097, 16843173, 2130969333, 2130969581};
    public static final int[] IDS_l5 = {2130968614, 2130968658, 2130969002, 2130969185, 2130969186, 2130969191, 2130969192, 2130969196, 2130969197, 2130969198, 2130969210, 2130969211, 2130969212, 2130969213, 2130969222, 2130969413};
    public static final int[] IDS_m5 = {2130969133, 2130969194, 2130969415, 2130969499, 2130969504, 2130969506, 2130969581, 2130969589};
    public static final int[] IDS_n5 = {16842931, 16842964, 16842973, 16843039, 2130968699, 2130968973, 2130968974, 2130968992, 2130969002, 2130969133, 2130969186, 2130969188, 2130969190, 2130969191, 2130969192, 2130969193, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969209, 2130969211, 2130969213, 2130969214, 2130969413, 2130969581, 2130969589, 2130969655, 2130969656, 2130969657, 2130969658, 2130969824};
    public static final int[] IDS_V5 = {2130968806, 2130969702};
    public static final int[] IDS_W5 = {2130968639, 2130968978, 2130968979, 2130968980, 2130969306, 2130969385, 2130969393, 2130969475, 2130969483, 2130969495, 2130969562, 2130969624, 2130969625, 2130969626, 2130969627, 2130969628, 2130969825, 2130969826, 2130969827};
    public static final int[] IDS_X5 = {16843126, 16843465, 2130969496};
    /**
     * IDS_Y5, like IDS_a6, IDS_g6, IDS_i6, IDS_V6 and IDS_S7, holds exactly one value, so index 0
     * is its only valid index.
     */
    public static final int[] IDS_Y5 = {2130969640};
    public static final int[] IDS_Z5 = {16842972, 16843551, 2130969273, 2130969470, 2130969873};
    public static final int[] IDS_a6 = {2130969366};
    public static final int[] IDS_c6 = {2130969421, 2130969865};
    public static final int[] IDS_d6 = {2130969498, 2130969505};
    public static final int[] IDS_e6 = {16842948, 16842987, 16842993, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969233, 2130969560, 2130969619, 2130969630};
    public static final int[] IDS_g6 = {2130969180};
    public static final int[] IDS_i6 = {2130968688};
    public static final int[] IDS_k6 = {16842804, 16843087, 16843088, 2130968658, 2130968958, 2130968960, 2130969002, 2130969113, 2130969141, 2130969479, 2130969652, 2130969653, 2130969799};
    public static final int[] IDS_l6 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968628, 2130968629, 2130968641, 2130968648, 2130968658, 2130968811, 2130968892, 2130968959, 2130969118, 2130969133, 2130969141, 2130969161, 2130969230, 2130969542, 2130969543, 2130969571, 2130969572, 2130969573, 2130969659, 2130969668, 2130969862, 2130969874};
    public static final int[] IDS_m6 = {2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931};
    public static final int[] IDS_x6 = {2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914, 2130968915, 2130969581, 2130969589, 2130969652, 2130969653};
    public static final int[] IDS_y6 = {16843039, 16843040, 16843840, 2130968658, 2130968683, 2130968920, 2130969581, 2130969589};
    public static final int[] IDS_E6 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969131, 2130969132, 2130969220, 2130969221, 2130969422, 2130969773, 2130969774, 2130969775, 2130969780, 2130969781, 2130969782, 2130969786, 2130969787, 2130969788, 2130969789, 2130969790, 2130969794, 2130969795, 2130969796, 2130969829, 2130969830, 2130969831, 2130969836, 2130969837, 2130969838};
    public static final int[] IDS_F6 = {2130969615, 2130969616, 2130969617};
    public static final int[] IDS_G6 = {16843039, 2130968612, 2130968631, 2130968655, 2130968658, 2130968659, 2130969002, 2130969386, 2130969581, 2130969589};
    public static final int[] IDS_R6 = {16842930, 16843126, 16843131, 16843362, 2130969530};
    public static final int[] IDS_S6 = {16842960, 2130968900};
    /**
     * IDS_T6 repeats IDS_h value for value but is a separate array instance, as described for
     * IDS_h.
     */
    public static final int[] IDS_T6 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * IDS_U6's single value equals IDS_i[1] and IDS_j[0].
     */
    public static final int[] IDS_U6 = {16843161};
    public static final int[] IDS_V6 = {2130968961};
    public static final int[] IDS_W6 = {16843044, 16843045, 16843074, 2130969601, 2130969623, 2130969669, 2130969670, 2130969672, 2130969783, 2130969784, 2130969785, 2130969828, 2130969840, 2130969841};
    /**
     * IDS_X6's single value equals IDS_F4[1] and the last element of IDS_s4.
     */
    public static final int[] IDS_X6 = {2130969863};
    /**
     * IDS_Y6 holds three values, and its first two also appear in IDS_c5 and IDS_g.
     */
    public static final int[] IDS_Y6 = {16842754, 16842994, 16843087};
    /**
     * IDS_c7 holds 27 values: a gapless run of 22 from 2130969673 to 2130969694, then 2130969696,
     * 2130969697, 2130969699, 2130969700 and 2130969701. The values 2130969695 and 2130969698 are
     * absent.
     */
    public static final int[] IDS_c7 = {2130969673, 2130969674, 2130969675, 2130969676, 2130969677, 2130969678, 2130969679, 2130969680, 2130969681, 2130969682, 2130969683, 2130969684, 2130969685, 2130969686, 2130969687, 2130969688, 2130969689, 2130969690, 2130969691, 2130969692, 2130969693, 2130969694, 2130969696, 2130969697, 2130969699, 2130969700, 2130969701};
    public static final int[] IDS_E7 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969101, 2130969110, 2130969706, 2130969761};
    public static final int[] IDS_S7 = {2130969756};
    public static final int[] IDS_U7 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937, 2130968940, 2130968941, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969028, 2130969029, 2130969032, 2130969135, 2130969136, 2130969137, 2130969138, 2130969144, 2130969145, 2130969146, 2130969147, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969523, 2130969524, 2130969525, 2130969532, 2130969533, 2130969534, 2130969581, 2130969589, 2130969632, 2130969633, 2130969634, 2130969635, 2130969636, 2130969637, 2130969638, 2130969665, 2130969666, 2130969667};
    /**
     * IDS_p9 starts with 16842804, which is also the first value of IDS_C, IDS_D, IDS_X0, IDS_Q4,
     * IDS_k6, IDS_l6 and IDS_u9.
     */
    public static final int[] IDS_p9 = {16842804, 2130969017, 2130969018};
    public static final int[] IDS_t9 = {16842927, 16843072, 2130968722, 2130968819, 2130968820, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130969326, 2130969328, 2130969387, 2130969413, 2130969477, 2130969478, 2130969530, 2130969660, 2130969662, 2130969663, 2130969800, 2130969804, 2130969805, 2130969806, 2130969807, 2130969808, 2130969809, 2130969811, 2130969812};
    public static final int[] IDS_u9 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968658, 2130969598};
    /**
     * IDS_v9 holds 12 values. Its first 11 match IDS_U2[1] to IDS_U2[11], each shifted down one
     * index, because it lacks IDS_U2's leading 16843551.
     */
    public static final int[] IDS_v9 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969842};
    public static final int[] IDS_w9 = {16842960, 2130968647, 2130968896, 2130968897, 2130968997, 2130969232, 2130969467, 2130969515, 2130969631, 2130969843, 2130969845};
    public static final int[] IDS_x9 = {2130968900, 2130969555, 2130969556, 2130969557, 2130969558};
    public static final int[] IDS_y9 = {16842752, 16842970, 2130969500, 2130969503, 2130969771};
    public static final int[] IDS_z9 = {16842964, 2130968658, 2130968659};
    /**
     * IDS_A9's single value is the first element of IDS_c2, IDS_d2, IDS_f2, IDS_Z2 and IDS_e6.
     */
    public static final int[] IDS_A9 = {16842948};
    /**
     * IDS_B9 holds three values. Its first equals IDS_i[0], and its second equals IDS_g[0] and
     * IDS_Y6[1].
     */
    public static final int[] IDS_B9 = {16842960, 16842994, 16842995};
}
