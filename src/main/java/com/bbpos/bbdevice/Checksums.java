package com.bbpos.bbdevice;

public final class Checksums
{
    private static final char[] checksumTable = new char[] {
            '\u0000', '\u0007', '\u000e', '\t', '\u001c', '\u001b', '\u0012', '\u0015', '8', '?',
            '6', '1', '$', '#', '*', '-', 'p', 'w', '~', 'y', 'l', 'k', 'b', 'e', 'H', 'O', 'F',
            'A', 'T', 'S', 'Z', ']', 224, 231, 238, 233, 252, 251, 242, 245, 216, 223, 214, 209,
            196, 195, 202, 205, 144, 151, 158, 153, 140, 139, 130, 133, 168, 175, 166, 161, 180,
            179, 186, 189, 199, 192, 201, 206, 219, 220, 213, 210, 255, 248, 241, 246, 227, 228,
            237, 234, 183, 176, 185, 190, 171, 172, 165, 162, 143, 136, 129, 134, 147, 148, 157, 154,
            39, 32, 41, 46, 59, 60, 53, 50, 31, 24, 17, 22, 3, 4, 13, 10, 87, 80, 89, 94, 75, 76, 69,
            66, 111, 104, 97, 102, 115, 116, 125, 122, 137, 142, 135, 128, 149, 146, 155, 156, 177,
            182, 191, 184, 173, 170, 163, 164, 249, 254, 247, 240, 229, 226, 235, 236, 193, 198, 207,
            200, 221, 218, 211, 212, 105, 110, 103, 96, 117, 114, 123, 124, 81, 86, 95, 88, 77, 74,
            67, 68, 25, 30, 23, 16, 5, 2, 11, 12, 33, 38, 47, 40, 61, 58, 51, 52, 78, 73, 64, 71, 82,
            85, 92, 91, 118, 113, 120, 127, 106, 109, 100, 99, 62, 57, 48, 55, 34, 37, 44, 43, 6, 1,
            8, 15, 26, 29, 20, 19, 174, 169, 160, 167, 178, 181, 188, 187, 150, 145, 152, 159, 138,
            141, 132, 131, 222, 217, 208, 215, 194, 197, 204, 203, 230, 225, 232, 239, 250, 253, 244,
            243 };

    protected static byte checksum( byte data[] )
    {
        char c = '\0';
        for ( int i = 0; i < data.length; i++ )
        {
            char c1 = ( char ) ( c ^ ( 0xff & data[i] ) );
            c = checksumTable[c1];
        }

        return ( byte ) c;
    }

    protected static final byte keyFragment[] = { -61, 71, 78, 6 };
    
    public static int crc16( byte data[] )
    {
        int j = crc16Update( data, 0x1234 );
        j += crc16Update( data, 0x5678 );
        return 0xff & j >> 8 ^ 0xff & j;
    }

    private static int crc16Update( byte data[], int j )
    {
        int tblCRC[] = new int[256];
        int c = j;
        tblCRC[1] = 4129;
        tblCRC[2] = 8258;
        tblCRC[3] = 12387;
        tblCRC[4] = 16516;
        tblCRC[5] = 20645;
        tblCRC[6] = 24774;
        tblCRC[7] = 28903;
        tblCRC[8] = 33032;
        tblCRC[9] = 37161;
        tblCRC[10] = 41290;
        tblCRC[11] = 45419;
        tblCRC[12] = 49548;
        tblCRC[13] = 53677;
        tblCRC[14] = 57806;
        tblCRC[15] = 61935;
        tblCRC[16] = 4657;
        tblCRC[17] = 528;
        tblCRC[18] = 12915;
        tblCRC[19] = 8786;
        tblCRC[20] = 21173;
        tblCRC[21] = 17044;
        tblCRC[22] = 29431;
        tblCRC[23] = 25302;
        tblCRC[24] = 37689;
        tblCRC[25] = 33560;
        tblCRC[26] = 45947;
        tblCRC[27] = 41818;
        tblCRC[28] = 54205;
        tblCRC[29] = 50076;
        tblCRC[30] = 62463;
        tblCRC[31] = 58334;
        tblCRC[32] = 9314;
        tblCRC[33] = 13379;
        tblCRC[34] = 1056;
        tblCRC[35] = 5121;
        tblCRC[36] = 25830;
        tblCRC[37] = 29895;
        tblCRC[38] = 17572;
        tblCRC[39] = 21637;
        tblCRC[40] = 42346;
        tblCRC[41] = 46411;
        tblCRC[42] = 34088;
        tblCRC[43] = 38153;
        tblCRC[44] = 58862;
        tblCRC[45] = 62927;
        tblCRC[46] = 50604;
        tblCRC[47] = 54669;
        tblCRC[48] = 13907;
        tblCRC[49] = 9842;
        tblCRC[50] = 5649;
        tblCRC[51] = 1584;
        tblCRC[52] = 30423;
        tblCRC[53] = 26358;
        tblCRC[54] = 22165;
        tblCRC[55] = 18100;
        tblCRC[56] = 46939;
        tblCRC[57] = 42874;
        tblCRC[58] = 38681;
        tblCRC[59] = 34616;
        tblCRC[60] = 63455;
        tblCRC[61] = 59390;
        tblCRC[62] = 55197;
        tblCRC[63] = 51132;
        tblCRC[64] = 18628;
        tblCRC[65] = 22757;
        tblCRC[66] = 26758;
        tblCRC[67] = 30887;
        tblCRC[68] = 2112;
        tblCRC[69] = 6241;
        tblCRC[70] = 10242;
        tblCRC[71] = 14371;
        tblCRC[72] = 51660;
        tblCRC[73] = 55789;
        tblCRC[74] = 59790;
        tblCRC[75] = 63919;
        tblCRC[76] = 35144;
        tblCRC[77] = 39273;
        tblCRC[78] = 43274;
        tblCRC[79] = 47403;
        tblCRC[80] = 23285;
        tblCRC[81] = 19156;
        tblCRC[82] = 31415;
        tblCRC[83] = 27286;
        tblCRC[84] = 6769;
        tblCRC[85] = 2640;
        tblCRC[86] = 14899;
        tblCRC[87] = 10770;
        tblCRC[88] = 56317;
        tblCRC[89] = 52188;
        tblCRC[90] = 64447;
        tblCRC[91] = 60318;
        tblCRC[92] = 39801;
        tblCRC[93] = 35672;
        tblCRC[94] = 47931;
        tblCRC[95] = 43802;
        tblCRC[96] = 27814;
        tblCRC[97] = 31879;
        tblCRC[98] = 19684;
        tblCRC[99] = 23749;
        tblCRC[100] = 11298;
        tblCRC[101] = 15363;
        tblCRC[102] = 3168;
        tblCRC[103] = 7233;
        tblCRC[104] = 60846;
        tblCRC[105] = 64911;
        tblCRC[106] = 52716;
        tblCRC[107] = 56781;
        tblCRC[108] = 44330;
        tblCRC[109] = 48395;
        tblCRC[110] = 36200;
        tblCRC[111] = 40265;
        tblCRC[112] = 32407;
        tblCRC[113] = 28342;
        tblCRC[114] = 24277;
        tblCRC[115] = 20212;
        tblCRC[116] = 15891;
        tblCRC[117] = 11826;
        tblCRC[118] = 7761;
        tblCRC[119] = 3696;
        tblCRC[120] = 65439;
        tblCRC[121] = 61374;
        tblCRC[122] = 57309;
        tblCRC[123] = 53244;
        tblCRC[124] = 48923;
        tblCRC[125] = 44858;
        tblCRC[126] = 40793;
        tblCRC[127] = 36728;
        tblCRC[128] = 37256;
        tblCRC[129] = 33193;
        tblCRC[130] = 45514;
        tblCRC[131] = 41451;
        tblCRC[132] = 53516;
        tblCRC[133] = 49453;
        tblCRC[134] = 61774;
        tblCRC[135] = 57711;
        tblCRC[136] = 4224;
        tblCRC[137] = 161;
        tblCRC[138] = 12482;
        tblCRC[139] = 8419;
        tblCRC[140] = 20484;
        tblCRC[141] = 16421;
        tblCRC[142] = 28742;
        tblCRC[143] = 24679;
        tblCRC[144] = 33721;
        tblCRC[145] = 37784;
        tblCRC[146] = 41979;
        tblCRC[147] = 46042;
        tblCRC[148] = 49981;
        tblCRC[149] = 54044;
        tblCRC[150] = 58239;
        tblCRC[151] = 62302;
        tblCRC[152] = 689;
        tblCRC[153] = 4752;
        tblCRC[154] = 8947;
        tblCRC[155] = 13010;
        tblCRC[156] = 16949;
        tblCRC[157] = 21012;
        tblCRC[158] = 25207;
        tblCRC[159] = 29270;
        tblCRC[160] = 46570;
        tblCRC[161] = 42443;
        tblCRC[162] = 38312;
        tblCRC[163] = 34185;
        tblCRC[164] = 62830;
        tblCRC[165] = 58703;
        tblCRC[166] = 54572;
        tblCRC[167] = 50445;
        tblCRC[168] = 13538;
        tblCRC[169] = 9411;
        tblCRC[170] = 5280;
        tblCRC[171] = 1153;
        tblCRC[172] = 29798;
        tblCRC[173] = 25671;
        tblCRC[174] = 21540;
        tblCRC[175] = 17413;
        tblCRC[176] = 42971;
        tblCRC[177] = 47098;
        tblCRC[178] = 34713;
        tblCRC[179] = 38840;
        tblCRC[180] = 59231;
        tblCRC[181] = 63358;
        tblCRC[182] = 50973;
        tblCRC[183] = 55100;
        tblCRC[184] = 9939;
        tblCRC[185] = 14066;
        tblCRC[186] = 1681;
        tblCRC[187] = 5808;
        tblCRC[188] = 26199;
        tblCRC[189] = 30326;
        tblCRC[190] = 17941;
        tblCRC[191] = 22068;
        tblCRC[192] = 55628;
        tblCRC[193] = 51565;
        tblCRC[194] = 63758;
        tblCRC[195] = 59695;
        tblCRC[196] = 39368;
        tblCRC[197] = 35305;
        tblCRC[198] = 47498;
        tblCRC[199] = 43435;
        tblCRC[200] = 22596;
        tblCRC[201] = 18533;
        tblCRC[202] = 30726;
        tblCRC[203] = 26663;
        tblCRC[204] = 6336;
        tblCRC[205] = 2273;
        tblCRC[206] = 14466;
        tblCRC[207] = 10403;
        tblCRC[208] = 52093;
        tblCRC[209] = 56156;
        tblCRC[210] = 60223;
        tblCRC[211] = 64286;
        tblCRC[212] = 35833;
        tblCRC[213] = 39896;
        tblCRC[214] = 43963;
        tblCRC[215] = 48026;
        tblCRC[216] = 19061;
        tblCRC[217] = 23124;
        tblCRC[218] = 27191;
        tblCRC[219] = 31254;
        tblCRC[220] = 2801;
        tblCRC[221] = 6864;
        tblCRC[222] = 10931;
        tblCRC[223] = 14994;
        tblCRC[224] = 64814;
        tblCRC[225] = 60687;
        tblCRC[226] = 56684;
        tblCRC[227] = 52557;
        tblCRC[228] = 48554;
        tblCRC[229] = 44427;
        tblCRC[230] = 40424;
        tblCRC[231] = 36297;
        tblCRC[232] = 31782;
        tblCRC[233] = 27655;
        tblCRC[234] = 23652;
        tblCRC[235] = 19525;
        tblCRC[236] = 15522;
        tblCRC[237] = 11395;
        tblCRC[238] = 7392;
        tblCRC[239] = 3265;
        tblCRC[240] = 61215;
        tblCRC[241] = 65342;
        tblCRC[242] = 53085;
        tblCRC[243] = 57212;
        tblCRC[244] = 44955;
        tblCRC[245] = 49082;
        tblCRC[246] = 36825;
        tblCRC[247] = 40952;
        tblCRC[248] = 28183;
        tblCRC[249] = 32310;
        tblCRC[250] = 20053;
        tblCRC[251] = 24180;
        tblCRC[252] = 11923;
        tblCRC[253] = 16050;
        tblCRC[254] = 3793;
        tblCRC[255] = 7920;
        int c1 = c;
        for ( int k = 0; k < data.length; k++ )
            c1 = c1 << 8 ^ tblCRC[ ( c1 >> 8 ^ data[k] ) & 255 ];
        return c1;
    }
}
