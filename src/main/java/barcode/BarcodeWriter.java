/*
 * Turns input bytes into a one-dimensional barcode drawn as a row of bits, plus a 24-row bitmap of
 * the characters printed beneath it. encode picks a symbology by type and builds the whole symbol
 * as a string of module flags or wide/narrow letters. Only then does it feed that string to
 * appendModules or appendElements, which call appendSpace to set bits at bitOffset and appendBar
 * to move past them, both adding to moduleLength. renderMatrix runs last, because it reads the
 * moduleLength, baseOffset and bitOffset that drawing left behind. Input a symbology rejects makes
 * encode return before anything is drawn.
 */
package barcode;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;

public final class BarcodeWriter {
    /**
     * Character glyphs for renderMatrix. The row is picked by character value minus 32, and each
     * of its 24 ints is one scan line, top to bottom. renderMatrix places a line's bits from bit
     * 15 downward in the same most-significant-first order that bits uses. encode93 passes 128 for
     * its start and stop characters and encode128 passes 129 to 132 for its function escapes, so
     * rows 96 to 100 serve those values.
     */
    public static final int[][] clusterTable = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 0, 0, 0, 1536, 3840, 3840, 1536,
            0, 0, 0, 0},
            {12480, 12480, 12480, 12480, 12480, 12480, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 6528, 6528, 6528, 6528, 6528, 32736, 32736, 6528, 6528, 6528, 6528, 6528, 32736, 32736, 6528, 6528,
            6528, 6528, 6528, 0, 0, 0, 0},
            {0, 1536, 1536, 8064, 16320, 30432, 26208, 26208, 26112, 30208, 15872, 8064, 1984, 1760, 1632, 26208, 26208,
            30432, 16320, 8064, 1536, 1536, 0, 0},
            {0, 30720, 64608, 52416, 52416, 52608, 52608, 65280, 31488, 1536, 3072, 3072, 7104, 8160, 13920, 13920,
            26208, 26208, 51168, 960, 0, 0, 0, 0},
            {0, 7680, 16128, 13056, 25344, 25344, 26112, 28160, 15360, 14336, 14432, 27744, 27744, 50880, 50880, 50048,
            50048, 59328, 32480, 15456, 0, 0, 0, 0},
            {1536, 1536, 1536, 1536, 1536, 1536, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 192, 384, 768, 768, 1536, 1536, 1536, 3072, 3072, 3072, 3072, 3072, 3072, 3072, 3072, 1536, 1536, 1536,
            768, 768, 384, 192, 0},
            {0, 12288, 6144, 3072, 3072, 1536, 1536, 1536, 768, 768, 768, 768, 768, 768, 768, 768, 1536, 1536, 1536,
            3072, 3072, 6144, 12288, 0},
            {0, 0, 0, 0, 0, 1536, 1536, 26208, 14016, 8064, 3840, 3840, 8064, 14016, 26208, 1536, 1536, 0, 0, 0, 0, 0,
            0, 0},
            {0, 0, 0, 0, 0, 0, 1536, 1536, 1536, 1536, 32736, 32736, 1536, 1536, 1536, 1536, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1536, 3840, 3840, 1792, 1536, 3072, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32736, 32736, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1536, 3840, 3840, 1536, 0, 0, 0, 0},
            {0, 96, 96, 192, 192, 192, 384, 384, 768, 768, 768, 1536, 1536, 3072, 3072, 3072, 6144, 6144, 12288, 12288,
            12288, 24576, 24576, 0},
            {0, 3840, 8064, 12480, 12480, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672,
            12480, 12480, 8064, 3840, 0, 0, 0, 0},
            {0, 768, 1792, 7936, 7936, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 0, 0,
            0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 96, 96, 192, 448, 896, 3840, 7168, 14336, 12288, 24576, 24576, 24576,
            32736, 32736, 0, 0, 0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 96, 96, 192, 1984, 1920, 192, 96, 96, 96, 24672, 24672, 12480, 16320,
            3840, 0, 0, 0, 0},
            {0, 384, 896, 896, 1920, 1920, 3456, 3456, 6528, 6528, 12672, 12672, 24960, 24960, 32736, 32736, 384, 384,
            384, 384, 0, 0, 0, 0},
            {0, 32704, 32704, 24576, 24576, 24576, 24576, 28416, 32704, 28864, 24672, 96, 96, 96, 96, 24672, 24672,
            12480, 16320, 3840, 0, 0, 0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 24576, 24576, 28416, 32704, 28864, 24672, 24672, 24672, 24672, 24672,
            24672, 12480, 16320, 3840, 0, 0, 0, 0},
            {0, 32736, 32736, 96, 96, 192, 192, 384, 384, 768, 768, 768, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536,
            0, 0, 0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 24672, 24672, 12480, 8064, 8064, 12480, 24672, 24672, 24672, 24672,
            24672, 12480, 16320, 3840, 0, 0, 0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 24672, 24672, 24672, 24672, 12512, 16352, 3936, 96, 96, 24672, 24672,
            12480, 16320, 3840, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 1536, 3840, 3840, 1536, 0, 0, 0, 0, 0, 0, 1536, 3840, 3840, 1536, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 1536, 3840, 3840, 1536, 0, 0, 0, 0, 0, 0, 1536, 3840, 3840, 1792, 1536, 3072, 0, 0},
            {0, 0, 32, 96, 224, 448, 896, 1792, 3584, 7168, 14336, 14336, 7168, 3584, 1792, 896, 448, 224, 96, 32, 0, 0,
            0, 0}, {0, 0, 0, 0, 0, 0, 0, 32736, 32736, 0, 0, 0, 0, 32736, 32736, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 16384, 24576, 28672, 14336, 7168, 3584, 1792, 896, 448, 448, 896, 1792, 3584, 7168, 14336, 28672,
            24576, 16384, 0, 0, 0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 24672, 192, 448, 896, 768, 1536, 1536, 1536, 0, 0, 1536, 3840, 3840,
            1536, 0, 0, 0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 24672, 25568, 26592, 26208, 27744, 27744, 27744, 27744, 26208, 26592,
            25024, 24576, 24576, 12288, 16320, 4032, 0, 0},
            {0, 1536, 1536, 1536, 3840, 3840, 3840, 6528, 6528, 6528, 6528, 12480, 12480, 16320, 16320, 12480, 24672,
            24672, 24672, 24672, 0, 0, 0, 0},
            {0, 32256, 32640, 24960, 24768, 24768, 24768, 24768, 24960, 32640, 32704, 24768, 24672, 24672, 24672, 24672,
            24672, 24768, 32704, 32512, 0, 0, 0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 24672, 24576, 24576, 24576, 24576, 24576, 24576, 24576, 24672, 24672,
            24672, 12480, 16320, 3840, 0, 0, 0, 0},
            {0, 31744, 32512, 25472, 25024, 24768, 24800, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24800, 24768,
            25024, 25472, 32512, 31744, 0, 0, 0, 0},
            {0, 32704, 32704, 24576, 24576, 24576, 24576, 24576, 24576, 32640, 32640, 24576, 24576, 24576, 24576, 24576,
            24576, 24576, 32704, 32704, 0, 0, 0, 0},
            {0, 32704, 32704, 24576, 24576, 24576, 24576, 24576, 24576, 32640, 32640, 24576, 24576, 24576, 24576, 24576,
            24576, 24576, 24576, 24576, 0, 0, 0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 24672, 24576, 24576, 24576, 25568, 25568, 24672, 24672, 24672, 24672,
            24672, 12512, 16352, 3936, 0, 0, 0, 0},
            {0, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 32736, 32736, 24672, 24672, 24672, 24672, 24672,
            24672, 24672, 24672, 24672, 0, 0, 0, 0},
            {0, 8064, 8064, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536,
            8064, 8064, 0, 0, 0, 0},
            {0, 480, 480, 192, 192, 192, 192, 192, 192, 192, 192, 192, 192, 192, 24768, 24768, 24768, 12672, 16256,
            3584, 0, 0, 0, 0},
            {0, 24800, 24768, 25024, 24960, 25472, 25344, 26368, 26112, 28160, 27648, 32256, 32256, 30464, 29440, 25472,
            24960, 25024, 24768, 24800, 0, 0, 0, 0},
            {0, 24576, 24576, 24576, 24576, 24576, 24576, 24576, 24576, 24576, 24576, 24576, 24576, 24576, 24576, 24576,
            24576, 24576, 32736, 32736, 0, 0, 0, 0},
            {0, 24672, 24672, 28896, 28896, 28896, 31200, 31200, 32736, 28512, 28512, 26208, 26208, 26208, 24672, 24672,
            24672, 24672, 24672, 24672, 0, 0, 0, 0},
            {0, 24672, 24672, 28768, 28768, 30816, 30816, 31840, 27744, 28256, 26208, 26464, 25440, 25568, 25056, 25056,
            24800, 24800, 24672, 24672, 0, 0, 0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672,
            24672, 12480, 16320, 3840, 0, 0, 0, 0},
            {0, 32512, 32704, 24768, 24672, 24672, 24672, 24672, 24672, 24768, 32704, 32512, 24576, 24576, 24576, 24576,
            24576, 24576, 24576, 24576, 0, 0, 0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 26208, 26464,
            25568, 12736, 16352, 3936, 0, 0, 0, 0},
            {0, 32256, 32640, 24960, 24768, 24768, 24768, 24768, 24768, 24960, 32640, 32512, 25344, 25472, 24960, 25024,
            24768, 24800, 24672, 24672, 0, 0, 0, 0},
            {0, 3840, 16320, 12480, 24672, 24672, 24576, 12288, 15360, 7936, 1920, 448, 192, 96, 24672, 24672, 24672,
            12480, 16320, 3840, 0, 0, 0, 0},
            {0, 32736, 32736, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536,
            1536, 1536, 0, 0, 0, 0},
            {0, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672,
            24672, 12480, 16320, 3840, 0, 0, 0, 0},
            {0, 24672, 24672, 24672, 24672, 12480, 12480, 12480, 12480, 6528, 6528, 6528, 6528, 3840, 3840, 3840, 1536,
            1536, 1536, 1536, 0, 0, 0, 0},
            {0, 24672, 24672, 24672, 24672, 26208, 26208, 26208, 28512, 28512, 28512, 32736, 14784, 14784, 14784, 14784,
            12480, 12480, 12480, 12480, 0, 0, 0, 0},
            {0, 24672, 24672, 12480, 12480, 6528, 6528, 3840, 3840, 1536, 1536, 3840, 3840, 6528, 6528, 12480, 12480,
            24672, 24672, 24672, 0, 0, 0, 0},
            {0, 24672, 24672, 24672, 12480, 12480, 6528, 6528, 3840, 3840, 1536, 1536, 1536, 1536, 1536, 1536, 1536,
            1536, 1536, 1536, 0, 0, 0, 0},
            {0, 32704, 32704, 384, 384, 768, 768, 768, 1536, 1536, 1536, 3072, 3072, 6144, 6144, 6144, 12288, 12288,
            32704, 32704, 0, 0, 0, 0},
            {0, 8128, 8128, 6144, 6144, 6144, 6144, 6144, 6144, 6144, 6144, 6144, 6144, 6144, 6144, 6144, 6144, 6144,
            6144, 6144, 6144, 8128, 8128, 0},
            {0, 24576, 24576, 12288, 12288, 12288, 6144, 6144, 3072, 3072, 3072, 1536, 1536, 768, 768, 768, 384, 384,
            192, 192, 192, 96, 96, 0},
            {0, 16256, 16256, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384,
            16256, 16256, 0}, {3584, 6912, 12672, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 65520, 65520},
            {3072, 1536, 768, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 1792, 8128, 14528, 12384, 96, 2016, 8160, 15456, 28768, 24672, 24672, 28896, 16352, 8032,
            0, 0, 0, 0},
            {24576, 24576, 24576, 24576, 24576, 24576, 28544, 32704, 28864, 24672, 24672, 24672, 24672, 24672, 24672,
            24672, 24672, 28864, 32704, 28544, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 3840, 16320, 12480, 24672, 24672, 24576, 24576, 24576, 24576, 24672, 24672, 12480, 16320,
            3840, 0, 0, 0, 0},
            {96, 96, 96, 96, 96, 96, 8032, 16352, 12512, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 12512,
            16352, 8032, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 3840, 16320, 12480, 24672, 24672, 24672, 32736, 32736, 24576, 24576, 24672, 12512, 16320,
            3840, 0, 0, 0, 0},
            {224, 992, 768, 1536, 1536, 1536, 16352, 16352, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536,
            1536, 1536, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 3936, 16352, 12512, 24672, 24672, 24672, 24672, 24672, 24672, 12512, 16352, 3936, 96, 96,
            24672, 28864, 16320, 3840},
            {24576, 24576, 24576, 24576, 24576, 24576, 28416, 32704, 28864, 24672, 24672, 24672, 24672, 24672, 24672,
            24672, 24672, 24672, 24672, 24672, 0, 0, 0, 0},
            {0, 1536, 3840, 1536, 0, 0, 7680, 7680, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 8064,
            8064, 0, 0, 0, 0},
            {0, 384, 960, 384, 0, 0, 1920, 1920, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 896, 1792,
            16128, 15360},
            {24576, 24576, 24576, 24576, 24576, 24576, 24800, 25024, 25472, 26368, 28160, 31744, 30720, 30720, 31744,
            28160, 26368, 25472, 25024, 24800, 0, 0, 0, 0},
            {7680, 7680, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536,
            8064, 8064, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 27840, 32736, 30560, 26208, 26208, 26208, 26208, 26208, 26208, 26208, 26208, 26208,
            26208, 26208, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 28416, 32704, 28864, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672,
            24672, 24672, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 3840, 16320, 12480, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 12480, 16320,
            3840, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 28416, 32704, 28864, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 28864, 32704,
            28416, 24576, 24576, 24576, 24576, 24576},
            {0, 0, 0, 0, 0, 0, 3936, 16352, 12512, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 12512, 16352, 3936,
            96, 96, 96, 96, 96},
            {0, 0, 0, 0, 0, 0, 12512, 13280, 14080, 15360, 14336, 12288, 12288, 12288, 12288, 12288, 12288, 12288,
            12288, 12288, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 3840, 16320, 28896, 24672, 24576, 28672, 16128, 4032, 224, 96, 24672, 28896, 16320, 3840,
            0, 0, 0, 0},
            {0, 1536, 1536, 1536, 1536, 1536, 16352, 16352, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1792,
            992, 480, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 12512,
            16352, 3936, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 24672, 24672, 24672, 12480, 12480, 12480, 6528, 6528, 6528, 3840, 3840, 3840, 1536, 1536,
            0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 24672, 24672, 26208, 26208, 26208, 28512, 28512, 28512, 16320, 14784, 14784, 12480,
            12480, 12480, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 24768, 24768, 12672, 12672, 6912, 7936, 3584, 3584, 7936, 6912, 12672, 12672, 24768,
            24768, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 24672, 24672, 24672, 12480, 12480, 12480, 6528, 6528, 6528, 3840, 3840, 3840, 1536, 1536,
            3072, 7168, 30720, 28672},
            {0, 0, 0, 0, 0, 0, 16352, 16352, 192, 448, 384, 896, 768, 1536, 3584, 3072, 7168, 6144, 16352, 16352, 0, 0,
            0, 0},
            {0, 224, 992, 768, 1536, 1536, 1536, 1536, 1536, 1536, 3072, 14336, 3072, 1536, 1536, 1536, 1536, 1536,
            1536, 1536, 768, 992, 224, 0},
            {0, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536,
            1536, 1536, 1536, 1536, 1536, 0},
            {0, 28672, 31744, 3072, 1536, 1536, 1536, 1536, 1536, 1536, 768, 448, 768, 1536, 1536, 1536, 1536, 1536,
            1536, 1536, 3072, 31744, 28672, 0},
            {6144, 15904, 18368, 384, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {65280, 65408, 49600, 49344, 49344, 49344, 49344, 49600, 65408, 65280, 0, 0, 12288, 12288, 12288, 12288,
            12288, 12288, 12288, 12288, 16368, 16368, 0, 0},
            {0, 32736, 32736, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672, 24672,
            24672, 24672, 32736, 32736, 0, 0, 0, 0},
            {65472, 65472, 49152, 49152, 65408, 65408, 49152, 49152, 49152, 49152, 0, 0, 768, 1792, 3840, 768, 768, 768,
            768, 768, 768, 768, 0, 0},
            {65472, 65472, 49152, 49152, 65408, 65408, 49152, 49152, 49152, 49152, 0, 0, 8160, 16368, 12336, 48, 224,
            896, 3584, 6144, 16368, 16368, 0, 0},
            {65472, 65472, 49152, 49152, 65408, 65408, 49152, 49152, 49152, 49152, 0, 0, 8160, 16368, 12336, 48, 2016,
            2016, 48, 12336, 16368, 8160, 0, 0},
            {65472, 65472, 49152, 49152, 65408, 65408, 49152, 49152, 49152, 49152, 0, 0, 448, 960, 1728, 3264, 6336,
            12480, 16368, 16368, 192, 192, 0, 0}};

    /**
     * Selects the branch in encode: 0 NW-7, 1 Interleaved 2 of 5, 2 JAN-13, 3 Code 128, 4 JAN-8, 5
     * Code 39, 6 Code 93, 7 UPC-A. Any other value selects UPC-E.
     */
    public final int type;
    /**
     * Next bit to draw at, counted from the most significant bit of bits[0]. Both append methods
     * add each run's length, so it keeps growing even past the 2048 bits that bits can hold.
     */
    public int bitOffset;
    /**
     * The code here makes only two transitions: No to Yes in appendSpace and Yes to No in
     * appendBar. From the initial Invalid neither method changes it, so appendBar's extra module
     * count starts only once a caller has set this public field to No or Yes.
     */
    public FlagState state; // バーかスペースかを示す状態(初期値は無効)
    /**
     * appendSpace ORs runs of ones into this array and skips any run that would end past bit 2048.
     * Nothing in this class clears it, so a second encode adds to what the first one drew.
     */
    public final byte[] bits; // 描画用ビット列(最大2048ビット)
    /**
     * renderMatrix divides this by the number of characters to get the text pitch. It can exceed
     * bitOffset − baseOffset by one for each Yes-to-No switch counted in appendBar.
     */
    public int moduleLength; // 描画した幅の合計
    /**
     * Fixed at the constructor's usable value. renderMatrix measures text positions from it, so
     * the text starts relative to the first drawn module.
     */
    public final int baseOffset; // 開始時のビット位置
    /**
     * Built by renderMatrix as 24 rows of (bitOffset + 7) / 8 bytes each. It stays null until a
     * renderMatrix call gets past its width checks.
     */
    public byte[] matrix; // 文字のビットマップイメージ

    /**
     * usable is the bit where drawing begins, and it becomes both bitOffset and baseOffset. One
     * writer can take several encode calls, each continuing at the bitOffset the last one left.
     */
    public BarcodeWriter(final int usable, final int type) {
        this.type = type;
        this.bitOffset = usable;
        // 256 bytes give the 2048 bits that the bound check in appendSpace compares against.
        this.bits = new byte[256];
        this.matrix = null;
        this.baseOffset = this.bitOffset;
        this.moduleLength = 0;
        this.state = FlagState.Invalid;
    }

    /**
     * Writes the values in data as text under the bars: one clusterTable glyph per value, spread
     * evenly over the moduleLength modules counted so far. data must be non-null. Every call that
     * passes both width checks allocates a new matrix, so earlier text is replaced, not merged.
     */
    public final void renderMatrix(final int[] data) {
        // With no modules counted there is no width to share out, and with no data no text to
        // write: the matrix stays as it was.
        if (moduleLength <= 0 || data.length == 0) {
            return;
        }
        // Pitch in modules per character, rounded down. For example, moduleLength 100 with 6
        // characters gives 16, leaving a remainder of 4.
        final int metrics = moduleLength / data.length;
        // Each character is treated as a 12-module cell, so a smaller pitch would crowd the cells.
        // The method then returns and matrix keeps its previous value.
        if (metrics < 12) {
            return;
        }

        // Centres the text by adding half the leftover remainder plus half the slack inside one
        // pitch. With moduleLength 100, 6 characters and pitch 16, the offset is (4 + 4) / 2 = 4,
        // so the glyphs start 4, 20, 36 and so on bits past baseOffset.
        int position = baseOffset + ((moduleLength % data.length) + (metrics - 12)) / 2;
        // 1行あたりのバイト数
        final int offset = (bitOffset + 7) / 8;
        // A fresh zeroed buffer is allocated on each call, so glyphs from an earlier call are
        // gone. The row width comes from the bitOffset that drawing reached.
        matrix = new byte[24 * offset];
        for (int i = 0; i < data.length; i++) {
            // Values below 32 give a negative index and fall back to row 0. Nothing limits the top
            // end, so a value whose index passes the last row throws
            // ArrayIndexOutOfBoundsException.
            final int offsetData = data[i] - 32;
            final int[] char_data = offsetData >= 0 ? clusterTable[offsetData] : clusterTable[0];
            // Byte column of the glyph's left edge. position % 8 below is the bit within that
            // byte, counted from the most significant bit.
            final int pos = position / 8;
            // Byte offset of the current scan line within matrix, starting at row 0.
            int adjust = 0;
            for (final int data_i : char_data) {
                // Shifting by 8 − (position % 8) turns each 16-bit scan line into a 24-bit window.
                // Its top byte goes to matrix[pos], its middle byte to pos + 1 and its low byte to
                // pos + 2, so glyph bit 15 lands exactly at position. Each |= on a byte keeps only
                // the low 8 bits of its int, which is why >> 16 and >> 8 pick out the bytes.
                // Glyphs are ORed, so touching cells merge rather than overwrite.
                switch (position % 8) {
                    default:
                        // When position % 8 is 0 the shift is 8, so bits 15 to 8 go to matrix[pos]
                        // and bits 7 to 0 go to matrix[pos + 1].
                        matrix[pos + adjust] |= (data_i << 8) >> 16;
                        matrix[pos + 1 + adjust] |= (data_i << 8) >> 8;
                        break;
                    case 1:
                        matrix[pos + adjust] |= (data_i << 7) >> 16;
                        matrix[pos + 1 + adjust] |= (data_i << 7) >> 8;
                        break;
                    case 2:
                        matrix[pos + adjust] |= (data_i << 6) >> 16;
                        matrix[pos + 1 + adjust] |= (data_i << 6) >> 8;
                        break;
                    case 3:
                        matrix[pos + adjust] |= (data_i << 5) >> 16;
                        matrix[pos + 1 + adjust] |= (data_i << 5) >> 8;
                        break;
                    case 4:
                        matrix[pos + adjust] |= (data_i << 4) >> 16;
                        matrix[pos + 1 + adjust] |= (data_i << 4) >> 8;
                        break;
                    case 5:
                        // From remainder 5 on, the window also reaches a third byte. For example,
                        // position 13 gives pos 1 and shift 3: glyph bit 15 lands at the sixth bit
                        // of matrix[1], and the line spills over matrix[2] into matrix[3].
                        matrix[pos + adjust] |= (data_i << 3) >> 16;
                        matrix[pos + 1 + adjust] |= (data_i << 3) >> 8;
                        matrix[pos + 2 + adjust] |= data_i << 3;
                        break;
                    case 6:
                        matrix[pos + adjust] |= (data_i << 2) >> 16;
                        matrix[pos + 1 + adjust] |= (data_i << 2) >> 8;
                        matrix[pos + 2 + adjust] |= data_i << 2;
                        break;
                    case 7:
                        matrix[pos + adjust] |= (data_i << 1) >> 16;
                        matrix[pos + 1 + adjust] |= (data_i << 1) >> 8;
                        matrix[pos + 2 + adjust] |= data_i << 1;
                        break;
                }
                // Moves down one scan line, since rows are offset bytes apart. The 24 values of a
                // glyph row fill the 24 rows allocated.
                adjust += offset;
            }
            // The next character starts one pitch to the right, whatever the glyph's own width.
            position += metrics;
        }
    }

    /**
     * Draws a string of module flags, each length bits wide. '1' goes to appendSpace, which sets
     * the bits, and '0' goes to appendBar, which leaves them clear. Any other character is skipped
     * without moving bitOffset.
     */
    public final void appendModules(final int length, final String elements) {
        // split("") yields one-character strings. Any empty string it may produce matches no case
        // and is ignored.
        for (final String module : elements.split("")) {
            switch (module) {
                case "1":
                    this.appendSpace(length);
                    break;
                case "0":
                    this.appendBar(length);
                    break;
            }
        }
    }

    /**
     * Draws a wide/narrow element string. Uppercase W and N set wide or narrow runs of bits
     * through appendSpace, and lowercase w and n skip runs of the same widths through appendBar.
     * For NW-7 '$' ("NnWwNnNn") with wide 6 and narrow 2, this covers 6 × 2 + 2 × 6 = 24 bits.
     * Other characters are ignored.
     */
    public final void appendElements(final String elements, final int wide, final int narrow) {
        for (final String element : elements.split("")) {
            switch (element) {
                case "W":
                    this.appendSpace(wide);
                    break;
                case "w":
                    this.appendBar(wide);
                    break;
                case "N":
                    this.appendSpace(narrow);
                    break;
                case "n":
                    this.appendBar(narrow);
                    break;
            }
        }
    }

    /**
     * Sets length consecutive bits starting at bitOffset, most significant bit first, then
     * advances bitOffset and moduleLength by length.
     */
    public final void appendSpace(final int length) {
        // Holds a mask for each run length from 1 to 15: the top length bits of an int.
        // SparseIntArray.get returns 0 for any other key, so a run of 0, or of 16 or more, sets no
        // bits yet still advances the offsets.
        final SparseIntArray mask = new SparseIntArray();
        mask.append(1, 0x8000_0000);
        mask.append(2, 0xC000_0000);
        mask.append(3, 0xE000_0000);
        mask.append(4, 0xF000_0000);
        mask.append(5, 0xF800_0000);
        mask.append(6, 0xFC00_0000);
        mask.append(7, 0xFE00_0000);
        mask.append(8, 0xFF00_0000);
        mask.append(9, 0xFF80_0000);
        mask.append(10, 0xFFC0_0000);
        mask.append(11, 0xFFE0_0000);
        mask.append(12, 0xFFF0_0000);
        mask.append(13, 0xFFF8_0000);
        mask.append(14, 0xFFFC_0000);
        mask.append(15, 0xFFFE_0000);

        // The whole run has to end within the 2048 bits of bits. A run that would pass the end is
        // not drawn at all, not even in part.
        if (bitOffset + length <= bits.length * 8) {
            // Aligns the mask to the bit within the first byte. For example, bitOffset 13 with
            // length 3 gives 0xE0000000 >>> 5 = 0x07000000, whose top byte 0x07 sets the last
            // three bits of bits[1].
            final int int32 = mask.get(length) >>> bitOffset % 8;
            // The shifts copy the int's bytes, from the top down, into consecutive array bytes.
            // The later writes are guarded so that a run near the end of the array does not index
            // past it. A run of at most 15 bits that starts at most 7 bits into a byte spans no
            // more than three bytes.
            bits[bitOffset / 8] |= (byte) (int32 >>> 24);
            if ((bitOffset / 8) + 1 < bits.length) {
                bits[(bitOffset / 8) + 1] |= (byte) (int32 >>> 16);
            }
            if ((bitOffset / 8) + 2 < bits.length) {
                bits[(bitOffset / 8) + 2] |= (byte) (int32 >>> 8);
            }
            if ((bitOffset / 8) + 3 < bits.length) {
                bits[(bitOffset / 8) + 3] |= (byte) int32;
            }
        }

        // Yes records that set bits were the last thing drawn, which appendBar uses to count one
        // extra module.
        if (state == FlagState.No) {
            state = FlagState.Yes;
        }

        // Advances even when the bound check above skipped the drawing.
        bitOffset += length;
        moduleLength += length;
    }

    /**
     * Leaves length bits clear by moving bitOffset past them, and counts them in moduleLength.
     * When state is Yes it adds one more module to moduleLength only, not to bitOffset, and
     * switches state to No.
     */
    public final void appendBar(final int length) {
        // 直前にビットを描画していた場合は1つ加算する
        if (state == FlagState.Yes) {
            ++moduleLength;
            state = FlagState.No;
        }

        // No bits are touched, so these clear runs rely on bits still holding zeros at this
        // position.
        bitOffset += length;
        moduleLength += length;
    }

    /**
     * Code 128 encoding. data starts with '{' and a start set letter A, B or C, followed by
     * characters and '{' escapes. A first pass validates and converts everything into codeword
     * values, adding check and stop values; if it fails, nothing is drawn. The values are then
     * drawn through appendModules, and a second pass over the same input builds the text for
     * renderMatrix.
     */
    private void encode128(final byte[] data, final EncodingMode mode) {
        byte[] litStr = null;
        // Any other start leaves litStr null and the method returns without drawing. This includes
        // input shorter than two bytes and a second byte other than A, B or C.
        if (data.length > 1 && data[0] == '{') {
            CodeSet codeSet = null;
            switch (data[1]) {
                case 'A':
                    codeSet = CodeSet.A;
                    break;
                case 'B':
                    codeSet = CodeSet.B;
                    break;
                case 'C':
                    codeSet = CodeSet.C;
                    break;
            }
            if (codeSet != null) {
                // Codeword values in symbol order, start first. The start value depends on the
                // chosen set: 103, 104 or 105.
                final ArrayList<Byte> lit = new ArrayList<>();
                final HashMap<CodeSet, Byte> codeMap = new HashMap<>();
                codeMap.put(CodeSet.A, (byte) 103);
                codeMap.put(CodeSet.B, (byte) 104);
                codeMap.put(CodeSet.C, (byte) 105);
                lit.add(codeMap.get(codeSet)); // スタート文字
                // 不正な入力の場合はバーコードを生成しない
                boolean valid = true;
                // i and ii are advanced together, so both always index the same byte. The escape
                // branch advances both to consume the byte after '{'.
                int i = 2;
                parse:
                for (int ii = 2; ii < data.length; ii++) {
                    byte tempData = data[i];
                    // An escape is '{' plus one byte, which has to be a code the current set
                    // allows. Anything else marks the input invalid.
                    if (tempData == '{') {
                        ii++;
                        i++;
                        // A '{' as the last byte has no code after it and makes the whole input
                        // invalid.
                        if (data.length <= ii) {
                            valid = false;
                            break;
                        }
                        final byte nextCharCode = data[i];

                        // Switch escapes emit the change codeword and update codeSet for the bytes
                        // that follow; in set A, for example, {B emits 100 and {C emits 99. {S
                        // emits 98 and shifts only the next character. The digits {1 to {4 emit
                        // function values that depend on the set: {4 gives 101 in set A but 100 in
                        // set B.
                        switch (codeSet) {
                            case A:
                                if (nextCharCode == 'B') {
                                    tempData = 100;
                                    codeSet = CodeSet.B;
                                } else if (nextCharCode == 'C') {
                                    tempData = 99;
                                    codeSet = CodeSet.C;
                                } else if (nextCharCode == 'S') {
                                    tempData = 98;
                                    codeSet = CodeSet.ShiftB;
                                } else if (nextCharCode == '3') {
                                    tempData = 96;
                                } else if (nextCharCode == '1') {
                                    tempData = 102;
                                } else if (nextCharCode == '2') {
                                    tempData = 97;
                                } else if (nextCharCode == '4') {
                                    tempData = 101;
                                } else {
                                    valid = false;
                                    break parse;
                                }
                                break;
                            // In set B, and in ShiftB, {{ emits 91, which is the set B value of a
                            // literal '{' (123 − 32).
                            case B:
                                if (nextCharCode == 'A') {
                                    tempData = 101;
                                    codeSet = CodeSet.A;
                                } else if (nextCharCode == 'C') {
                                    tempData = 99;
                                    codeSet = CodeSet.C;
                                } else if (nextCharCode == 'S') {
                                    tempData = 98;
                                    codeSet = CodeSet.ShiftA;
                                } else if (nextCharCode == '{') {
                                    tempData = 91;
                                } else if (nextCharCode == '3') {
                                    tempData = 96;
                                } else if (nextCharCode == '1') {
                                    tempData = 102;
                                } else if (nextCharCode == '2') {
                                    tempData = 97;
                                } else if (nextCharCode == '4') {
                                    tempData = 100;
                                } else {
                                    valid = false;
                                    break parse;
                                }
                                break;
                            // Set C accepts only {A, {B and {1.
                            case C:
                                if (nextCharCode == 'A') {
                                    tempData = 101;
                                    codeSet = CodeSet.A;
                                } else if (nextCharCode == 'B') {
                                    tempData = 100;
                                    codeSet = CodeSet.B;
                                } else if (nextCharCode == '1') {
                                    tempData = 102;
                                } else {
                                    valid = false;
                                    break parse;
                                }
                                break;
                            // ShiftA means the set is B with the next character read as set A, so
                            // codeSet returns to B first and an escape can then move it elsewhere.
                            // It accepts the same escape codes as set A except {S.
                            case ShiftA:
                                codeSet = CodeSet.B;
                                if (nextCharCode == 'B') {
                                    tempData = 100;
                                    codeSet = CodeSet.B;
                                } else if (nextCharCode == 'C') {
                                    tempData = 99;
                                    codeSet = CodeSet.C;
                                } else if (nextCharCode == '3') {
                                    tempData = 96;
                                } else if (nextCharCode == '1') {
                                    tempData = 102;
                                } else if (nextCharCode == '2') {
                                    tempData = 97;
                                } else if (nextCharCode == '4') {
                                    tempData = 101;
                                } else {
                                    valid = false;
                                    break parse;
                                }
                                break;
                            // ShiftB is the mirror case: the set is A with the next character read
                            // as set B. It accepts set B's escape codes except {S.
                            case ShiftB:
                                codeSet = CodeSet.A;
                                if (nextCharCode == 'A') {
                                    tempData = 101;
                                    codeSet = CodeSet.A;
                                } else if (nextCharCode == 'C') {
                                    tempData = 99;
                                    codeSet = CodeSet.C;
                                } else if (nextCharCode == '{') {
                                    tempData = 91;
                                } else if (nextCharCode == '3') {
                                    tempData = 96;
                                } else if (nextCharCode == '1') {
                                    tempData = 102;
                                } else if (nextCharCode == '2') {
                                    tempData = 97;
                                } else if (nextCharCode == '4') {
                                    tempData = 100;
                                } else {
                                    valid = false;
                                    break parse;
                                }
                                break;
                        }
                    } else {
                        // A plain byte becomes its value in the current set. Bytes are signed, so
                        // any input byte above 127 is negative and fails every range check.
                        switch (codeSet) {
                            // In set A, control bytes 0 to 31 map to 64 to 95 and bytes 32 to 95
                            // map to 0 to 63. For example, 'A' (65) becomes 33.
                            case A:
                                if (0 <= tempData && tempData <= 31) {
                                    tempData += 64;
                                } else if (32 <= tempData && tempData <= 95) {
                                    tempData -= 32;
                                } else {
                                    valid = false;
                                    break parse;
                                }
                                break;
                            // In set B, bytes 32 to 127 map to 0 to 95, so 'a' (97) becomes 65.
                            case B:
                                if (32 <= tempData && tempData <= 127) {
                                    tempData -= 32;
                                } else {
                                    valid = false;
                                    break parse;
                                }
                                break;
                            // Set C takes each byte unchanged as a codeword from 0 to 99. One byte
                            // carries a digit pair, so the single byte 42, not the characters '4'
                            // and '2', encodes the pair 4 and 2.
                            case C:
                                if (tempData < 0 || 99 < tempData) {
                                    valid = false;
                                    break parse;
                                }
                                break;
                            // Reads this one character as set A, after which the set stays B for
                            // the rest.
                            case ShiftA:
                                codeSet = CodeSet.B;
                                if (0 <= tempData && tempData <= 31) {
                                    tempData += 64;
                                } else if (32 <= tempData && tempData <= 95) {
                                    tempData -= 32;
                                } else {
                                    valid = false;
                                    break parse;
                                }
                                break;
                            // Reads this one character as set B, after which the set stays A for
                            // the rest.
                            case ShiftB:
                                codeSet = CodeSet.A;
                                if (32 <= tempData && tempData <= 127) {
                                    tempData -= 32;
                                } else {
                                    valid = false;
                                    break parse;
                                }
                                break;
                        }
                    }
                    // An escape replaced tempData with its codeword, so every accepted step adds
                    // exactly one value.
                    lit.add(tempData);
                    i++;
                }

                if (valid) {
                    // チェック文字(チェックサム値は先頭文字の値＋初期値の1に文字の値かける1から順に足す)
                    int checkData = lit.get(0);
                    // For example, {BAB gives lit 104, 33, 34. The sum 104 + 33 × 1 + 34 × 2 = 205
                    // leaves 205 mod 103 = 102 as the check value.
                    for (int ii = 1; ii < lit.size(); ii++) {
                        checkData += lit.get(ii) * ii;
                    }
                    checkData %= 103;
                    // The check value is below 103 and the stop value is 106, so both fit a byte
                    // as positive values.
                    lit.add((byte) checkData);
                    // ストップ文字追加
                    lit.add((byte) 106);

                    litStr = new byte[lit.size()];

                    for (int ii = 0; ii < lit.size(); ii++) {
                        litStr[ii] = lit.get(ii);
                    }
                }
            }
        }

        // Rejected input stops here with nothing drawn and matrix unchanged.
        if (litStr == null) {
            return;
        }

        // Module patterns for codeword values 0 to 106, each 11 modules long. appendModules draws
        // each '1' as set bits.
        final SparseArray<String> code128_b = new SparseArray<>();
        code128_b.append(0x00, "11011001100");
        code128_b.append(0x01, "11001101100");
        code128_b.append(0x02, "11001100110");
        code128_b.append(0x03, "10010011000");
        code128_b.append(0x04, "10010001100");
        code128_b.append(0x05, "10001001100");
        code128_b.append(0x06, "10011001000");
        code128_b.append(0x07, "10011000100");
        code128_b.append(0x08, "10001100100");
        code128_b.append(0x09, "11001001000");
        code128_b.append(0x0a, "11001000100");
        code128_b.append(0x0b, "11000100100");
        code128_b.append(0x0c, "10110011100");
        code128_b.append(0x0d, "10011011100");
        code128_b.append(0x0e, "10011001110");
        code128_b.append(0x0f, "10111001100");
        code128_b.append(0x10, "10011101100");
        code128_b.append(0x11, "10011100110");
        code128_b.append(0x12, "11001110010");
        code128_b.append(0x13, "11001011100");
        code128_b.append(0x14, "11001001110");
        code128_b.append(0x15, "11011100100");
        code128_b.append(0x16, "11001110100");
        code128_b.append(0x17, "11101101110");
        code128_b.append(0x18, "11101001100");
        code128_b.append(0x19, "11100101100");
        code128_b.append(0x1a, "11100100110");
        code128_b.append(0x1b, "11101100100");
        code128_b.append(0x1c, "11100110100");
        code128_b.append(0x1d, "11100110010");
        code128_b.append(0x1e, "11011011000");
        code128_b.append(0x1f, "11011000110");
        code128_b.append(0x20, "11000110110");
        code128_b.append(0x21, "10100011000");
        code128_b.append(0x22, "10001011000");
        code128_b.append(0x23, "10001000110");
        code128_b.append(0x24, "10110001000");
        code128_b.append(0x25, "10001101000");
        code128_b.append(0x26, "10001100010");
        code128_b.append(0x27, "11010001000");
        code128_b.append(0x28, "11000101000");
        code128_b.append(0x29, "11000100010");
        code128_b.append(0x2a, "10110111000");
        code128_b.append(0x2b, "10110001110");
        code128_b.append(0x2c, "10001101110");
        code128_b.append(0x2d, "10111011000");
        code128_b.append(0x2e, "10111000110");
        code128_b.append(0x2f, "10001110110");
        code128_b.append(0x30, "11101110110");
        code128_b.append(0x31, "11010001110");
        code128_b.append(0x32, "11000101110");
        code128_b.append(0x33, "11011101000");
        code128_b.append(0x34, "11011100010");
        code128_b.append(0x35, "11011101110");
        code128_b.append(0x36, "11101011000");
        code128_b.append(0x37, "11101000110");
        code128_b.append(0x38, "11100010110");
        code128_b.append(0x39, "11101101000");
        code128_b.append(0x3a, "11101100010");
        code128_b.append(0x3b, "11100011010");
        code128_b.append(0x3c, "11101111010");
        code128_b.append(0x3d, "11001000010");
        code128_b.append(0x3e, "11110001010");
        code128_b.append(0x3f, "10100110000");
        code128_b.append(0x40, "10100001100");
        code128_b.append(0x41, "10010110000");
        code128_b.append(0x42, "10010000110");
        code128_b.append(0x43, "10000101100");
        code128_b.append(0x44, "10000100110");
        code128_b.append(0x45, "10110010000");
        code128_b.append(0x46, "10110000100");
        code128_b.append(0x47, "10011010000");
        code128_b.append(0x48, "10011000010");
        code128_b.append(0x49, "10000110100");
        code128_b.append(0x4a, "10000110010");
        code128_b.append(0x4b, "11000010010");
        code128_b.append(0x4c, "11001010000");
        code128_b.append(0x4d, "11110111010");
        code128_b.append(0x4e, "11000010100");
        code128_b.append(0x4f, "10001111010");
        code128_b.append(0x50, "10100111100");
        code128_b.append(0x51, "10010111100");
        code128_b.append(0x52, "10010011110");
        code128_b.append(0x53, "10111100100");
        code128_b.append(0x54, "10011110100");
        code128_b.append(0x55, "10011110010");
        code128_b.append(0x56, "11110100100");
        code128_b.append(0x57, "11110010100");
        code128_b.append(0x58, "11110010010");
        code128_b.append(0x59, "11011011110");
        code128_b.append(0x5a, "11011110110");
        code128_b.append(0x5b, "11110110110");
        code128_b.append(0x5c, "10101111000");
        code128_b.append(0x5d, "10100011110");
        code128_b.append(0x5e, "10001011110");
        code128_b.append(0x5f, "10111101000");
        code128_b.append(0x60, "10111100010");
        code128_b.append(0x61, "11110101000");
        code128_b.append(0x62, "11110100010");
        code128_b.append(0x63, "10111011110");
        code128_b.append(0x64, "10111101110");
        code128_b.append(0x65, "11101011110");
        code128_b.append(0x66, "11110101110");
        code128_b.append(0x67, "11010000100");
        code128_b.append(0x68, "11010010000");
        code128_b.append(0x69, "11010011100");
        code128_b.append(0x6a, "11000111010");

        final StringBuilder builder = new StringBuilder();
        // Every value from the first pass lies between 0 and 106 (set values, escapes, start,
        // check and stop), so each one finds a pattern.
        for (final byte charCode : litStr) {
            final String code = code128_b.get(charCode);
            if (code == null) {
                return;
            }
            builder.append(code);
        }

        // 終端のバー
        builder.append("11");

        // Module width in bits for each mode. Mode1 to Mode5 give 2 to 6, Mode6 to Mode9 give 1,
        // and each ExtMode matches its Mode. With the two extra modules after the stop pattern,
        // the symbol spans 11 × values + 2 modules; for {BAB that is 5 × 11 + 2 = 57 modules, or
        // 114 bits in Mode1.
        final HashMap<EncodingMode, Integer> elementsLengthMap1w = new HashMap<>();
        elementsLengthMap1w.put(EncodingMode.Mode1, 2);
        elementsLengthMap1w.put(EncodingMode.Mode2, 3);
        elementsLengthMap1w.put(EncodingMode.Mode3, 4);
        elementsLengthMap1w.put(EncodingMode.Mode4, 5);
        elementsLengthMap1w.put(EncodingMode.Mode5, 6);
        elementsLengthMap1w.put(EncodingMode.Mode6, 1);
        elementsLengthMap1w.put(EncodingMode.Mode7, 1);
        elementsLengthMap1w.put(EncodingMode.Mode8, 1);
        elementsLengthMap1w.put(EncodingMode.Mode9, 1);
        elementsLengthMap1w.put(EncodingMode.ExtMode1, 2);
        elementsLengthMap1w.put(EncodingMode.ExtMode2, 3);
        elementsLengthMap1w.put(EncodingMode.ExtMode3, 4);
        elementsLengthMap1w.put(EncodingMode.ExtMode4, 5);
        elementsLengthMap1w.put(EncodingMode.ExtMode5, 6);
        elementsLengthMap1w.put(EncodingMode.ExtMode6, 1);
        elementsLengthMap1w.put(EncodingMode.ExtMode7, 1);
        elementsLengthMap1w.put(EncodingMode.ExtMode8, 1);
        elementsLengthMap1w.put(EncodingMode.ExtMode9, 1);
        // A mode missing from the map gives null, and unboxing it for the int parameter throws
        // NullPointerException before anything is drawn.
        appendModules(elementsLengthMap1w.get(mode), builder.toString());

        // The second pass builds the printed text. It runs only after the first pass accepted the
        // input, so it has no error branches of its own. Every '{' here has a following byte, and
        // data.length > 1 always holds.
        int[] baseData = null;
        if (data.length > 1) {
            final ArrayList<Byte> dataList = new ArrayList<>();
            // data[1] already passed the first check, so B is the start set here exactly when
            // data[1] is 'B'.
            CodeSet codeSet = CodeSet.B;
            if (data[1] == 'A') {
                codeSet = CodeSet.A;
            } else if (data[1] == 'C') {
                codeSet = CodeSet.C;
            }
            int i = 2;
            for (int ii = 2; ii < data.length; ii++) {
                byte tempData = data[i];
                if (tempData == '{') {
                    ii++;
                    i++;

                    final byte nextCharCode = data[i];
                    switch (codeSet) {
                        case A:
                            if (nextCharCode == 'B') {
                                codeSet = CodeSet.B;
                            } else if (nextCharCode == 'C') {
                                codeSet = CodeSet.C;
                            } else if (nextCharCode == 'S') {
                                codeSet = CodeSet.ShiftB;
                            } else if (nextCharCode == '3') {
                                // Escape digits are stored as -127 to -124 ('1' to '4'). Read as
                                // unsigned 129 to 132, they show the F1 to F4 glyphs of
                                // clusterTable rows 97 to 100. Switch escapes add nothing.
                                dataList.add((byte) -125);
                            } else if (nextCharCode == '1') {
                                dataList.add((byte) -127);
                            } else if (nextCharCode == '2') {
                                dataList.add((byte) -126);
                            } else if (nextCharCode == '4') {
                                dataList.add((byte) -124);
                            }
                            break;
                        case B:
                            if (nextCharCode == 'A') {
                                codeSet = CodeSet.A;
                            } else if (nextCharCode == 'C') {
                                codeSet = CodeSet.C;
                            } else if (nextCharCode == 'S') {
                                codeSet = CodeSet.ShiftA;
                            } else if (nextCharCode == '{') {
                                dataList.add((byte) '{');
                            } else if (nextCharCode == '3') {
                                dataList.add((byte) -125);
                            } else if (nextCharCode == '1') {
                                dataList.add((byte) -127);
                            } else if (nextCharCode == '2') {
                                dataList.add((byte) -126);
                            } else if (nextCharCode == '4') {
                                dataList.add((byte) -124);
                            }
                            break;
                        case C:
                            if (nextCharCode == '1') {
                                dataList.add((byte) -127);
                            } else if (nextCharCode == 'A') {
                                codeSet = CodeSet.A;
                            } else if (nextCharCode == 'B') {
                                codeSet = CodeSet.B;
                            }
                            break;
                        case ShiftA:
                            codeSet = CodeSet.B;
                            if (nextCharCode == 'B') {
                                codeSet = CodeSet.B;
                            } else if (nextCharCode == 'C') {
                                codeSet = CodeSet.C;
                            } else if (nextCharCode == 'S') {
                                codeSet = CodeSet.ShiftB;
                            } else if (nextCharCode == '3') {
                                dataList.add((byte) -125);
                            } else if (nextCharCode == '1') {
                                dataList.add((byte) -127);
                            } else if (nextCharCode == '2') {
                                dataList.add((byte) -126);
                            } else if (nextCharCode == '4') {
                                dataList.add((byte) -124);
                            }
                            break;
                        case ShiftB:
                            codeSet = CodeSet.A;
                            if (nextCharCode == 'A') {
                                codeSet = CodeSet.A;
                            } else if (nextCharCode == 'C') {
                                codeSet = CodeSet.C;
                            } else if (nextCharCode == 'S') {
                                codeSet = CodeSet.ShiftA;
                            } else if (nextCharCode == '{') {
                                dataList.add((byte) '{');
                            } else if (nextCharCode == '3') {
                                dataList.add((byte) -125);
                            } else if (nextCharCode == '1') {
                                dataList.add((byte) -127);
                            } else if (nextCharCode == '2') {
                                dataList.add((byte) -126);
                            } else if (nextCharCode == '4') {
                                dataList.add((byte) -124);
                            }
                            break;
                    }
                } else {
                    // A plain byte is printed unchanged, except in set C, where its value is
                    // printed as two ASCII digits. A shifted character also ends its shift here,
                    // matching the first pass.
                    switch (codeSet) {
                        case C:
                            // For example, the set C byte 42 adds '4' here and '2' after the
                            // switch.
                            dataList.add((byte) (tempData / 10 + 0x30));
                            tempData = (byte) ((tempData % 10) + 0x30);
                            break;
                        case ShiftA:
                            codeSet = CodeSet.B;
                            break;
                        case ShiftB:
                            codeSet = CodeSet.A;
                            break;
                        default:
                            break;
                    }

                    dataList.add(tempData);
                }

                i++;
            }

            // & 0xFF turns the negative escape markers into 129 to 132, the values renderMatrix
            // expects.
            baseData = new int[dataList.size()];
            for (int ii = 0; ii < dataList.size(); ii++) {
                baseData[ii] = dataList.get(ii) & 0xFF;
            }
        }

        renderMatrix(baseData);
    }

    /**
     * Code 93 encoding for 7-bit ASCII. Each input byte becomes one or two codeword values, and
     * two check values are appended. The 9-module patterns are then drawn, and the text is
     * rendered with a marker glyph at each end.
     */
    private void encode93(final byte[] data, final EncodingMode mode) {
        // Maps each byte from 0 to 127 to a number. A number below 100 is one codeword value; one
        // of 100 or more stands for two values, its hundreds followed by its last two digits. For
        // example, 97 ('a') maps to 4610, which gives 46 and then 10.
        final SparseIntArray code93 = new SparseIntArray();
        code93.append(0, 4430);
        code93.append(1, 4310);
        code93.append(2, 4311);
        code93.append(3, 4312);
        code93.append(4, 4313);
        code93.append(5, 4314);
        code93.append(6, 4315);
        code93.append(7, 4316);
        code93.append(8, 4317);
        code93.append(9, 4318);
        code93.append(10, 4319);
        code93.append(11, 4320);
        code93.append(12, 4321);
        code93.append(13, 4322);
        code93.append(14, 4323);
        code93.append(15, 4324);
        code93.append(16, 4325);
        code93.append(17, 4326);
        code93.append(18, 4327);
        code93.append(19, 4328);
        code93.append(20, 4329);
        code93.append(21, 4330);
        code93.append(22, 4331);
        code93.append(23, 4332);
        code93.append(24, 4333);
        code93.append(25, 4334);
        code93.append(26, 4335);
        code93.append(27, 4410);
        code93.append(28, 4411);
        code93.append(29, 4412);
        code93.append(30, 4413);
        code93.append(31, 4414);
        code93.append(32, 38);
        code93.append(33, 4510);
        code93.append(34, 4511);
        code93.append(35, 4512);
        code93.append(36, 39);
        code93.append(37, 42);
        code93.append(38, 4515);
        code93.append(39, 4516);
        code93.append(40, 4517);
        code93.append(41, 4518);
        code93.append(42, 4519);
        code93.append(43, 41);
        code93.append(44, 4521);
        code93.append(45, 36);
        code93.append(46, 37);
        code93.append(47, 40);
        code93.append(48, 0);
        code93.append(49, 1);
        code93.append(50, 2);
        code93.append(51, 3);
        code93.append(52, 4);
        code93.append(53, 5);
        code93.append(54, 6);
        code93.append(55, 7);
        code93.append(56, 8);
        code93.append(57, 9);
        code93.append(58, 4535);
        code93.append(59, 4415);
        code93.append(60, 4416);
        code93.append(61, 4417);
        code93.append(62, 4418);
        code93.append(63, 4419);
        code93.append(64, 4431);
        code93.append(65, 10);
        code93.append(66, 11);
        code93.append(67, 12);
        code93.append(68, 13);
        code93.append(69, 14);
        code93.append(70, 15);
        code93.append(71, 16);
        code93.append(72, 17);
        code93.append(73, 18);
        code93.append(74, 19);
        code93.append(75, 20);
        code93.append(76, 21);
        code93.append(77, 22);
        code93.append(78, 23);
        code93.append(79, 24);
        code93.append(80, 25);
        code93.append(81, 26);
        code93.append(82, 27);
        code93.append(83, 28);
        code93.append(84, 29);
        code93.append(85, 30);
        code93.append(86, 31);
        code93.append(87, 32);
        code93.append(88, 33);
        code93.append(89, 34);
        code93.append(90, 35);
        code93.append(91, 4420);
        code93.append(92, 4421);
        code93.append(93, 4422);
        code93.append(94, 4423);
        code93.append(95, 4424);
        code93.append(96, 4432);
        code93.append(97, 4610);
        code93.append(98, 4611);
        code93.append(99, 4612);
        code93.append(100, 4613);
        code93.append(101, 4614);
        code93.append(102, 4615);
        code93.append(103, 4616);
        code93.append(104, 4617);
        code93.append(105, 4618);
        code93.append(106, 4619);
        code93.append(107, 4620);
        code93.append(108, 4621);
        code93.append(109, 4622);
        code93.append(110, 4623);
        code93.append(111, 4624);
        code93.append(112, 4625);
        code93.append(113, 4626);
        code93.append(114, 4627);
        code93.append(115, 4628);
        code93.append(116, 4629);
        code93.append(117, 4630);
        code93.append(118, 4631);
        code93.append(119, 4632);
        code93.append(120, 4633);
        code93.append(121, 4634);
        code93.append(122, 4635);
        code93.append(123, 4425);
        code93.append(124, 4426);
        code93.append(125, 4427);
        code93.append(126, 4428);
        code93.append(127, 4429);

        // The start/stop value 47 opens the list. Both check loops start at index 1, so this value
        // is left out of both sums.
        final ArrayList<Byte> mainProc = new ArrayList<>();
        mainProc.add((byte) 47);
        for (final byte charCode : data) {
            // A byte without an entry gets -1 and ends the method before anything is drawn. This
            // includes every byte above 127, since bytes are signed.
            final int code = code93.get(charCode, -1);
            if (code == -1) {
                return;
            } else if (0x64 <= code) {
                mainProc.add((byte) (code / 100));
            }
            mainProc.add((byte) (code % 100));
        }

        // チェックデジット用を取得
        int checkData = 0;
        for (int i = 1; i < mainProc.size(); i++) {
            checkData += mainProc.get(i) * (((mainProc.size() - i - 1) % 20) + 1);
        }
        checkData %= 47;
        mainProc.add((byte) checkData);
        // The second check value also covers the first, with weights wrapping every 15. For "A"
        // the list 47, 10, 10 gives 10 × 2 + 10 × 1 = 30.
        checkData = 0;
        for (int i = 1; i < mainProc.size(); i++) {
            checkData += mainProc.get(i) * (((mainProc.size() - i - 1) % 15) + 1);
        }
        checkData %= 47;
        mainProc.add((byte) checkData);
        mainProc.add((byte) 47);

        final byte[] code3_proc = new byte[mainProc.size()];
        for (int i = 0; i < mainProc.size(); i++) {
            code3_proc[i] = mainProc.get(i);
        }

        // Module patterns for values 0 to 47, each 9 modules long. Every value built above falls
        // in this range, since start/stop is 47 and both checks are below 47.
        final SparseArray<String> code93_b = new SparseArray<>();
        code93_b.append(0, "100010100");
        code93_b.append(1, "101001000");
        code93_b.append(2, "101000100");
        code93_b.append(3, "101000010");
        code93_b.append(4, "100101000");
        code93_b.append(5, "100100100");
        code93_b.append(6, "100100010");
        code93_b.append(7, "101010000");
        code93_b.append(8, "100010010");
        code93_b.append(9, "100001010");
        code93_b.append(10, "110101000");
        code93_b.append(11, "110100100");
        code93_b.append(12, "110100010");
        code93_b.append(13, "110010100");
        code93_b.append(14, "110010010");
        code93_b.append(15, "110001010");
        code93_b.append(16, "101101000");
        code93_b.append(17, "101100100");
        code93_b.append(18, "101100010");
        code93_b.append(19, "100110100");
        code93_b.append(20, "100011010");
        code93_b.append(21, "101011000");
        code93_b.append(22, "101001100");
        code93_b.append(23, "101000110");
        code93_b.append(24, "100101100");
        code93_b.append(25, "100010110");
        code93_b.append(26, "110110100");
        code93_b.append(27, "110110010");
        code93_b.append(28, "110101100");
        code93_b.append(29, "110100110");
        code93_b.append(30, "110010110");
        code93_b.append(31, "110011010");
        code93_b.append(32, "101101100");
        code93_b.append(33, "101100110");
        code93_b.append(34, "100110110");
        code93_b.append(35, "100111010");
        code93_b.append(36, "100101110");
        code93_b.append(37, "111010100");
        code93_b.append(38, "111010010");
        code93_b.append(39, "111001010");
        code93_b.append(40, "101101110");
        code93_b.append(41, "101110110");
        code93_b.append(42, "110101110");
        code93_b.append(43, "100100110");
        code93_b.append(44, "111011010");
        code93_b.append(45, "111010110");
        code93_b.append(46, "100110010");
        code93_b.append(47, "101011110"); // スタート文字とストップ文字

        final StringBuilder builder = new StringBuilder();
        String code = null;
        for (final byte param : code3_proc) {
            code = code93_b.get(param);
            if (code == null) {
                return;
            }
            builder.append(code);
        }

        // One extra set module closes the symbol after the stop pattern, so the width is 9 ×
        // values + 1 modules. For "A" that is 9 × 5 + 1 = 46.
        code = builder.append("1").toString();

        final HashMap<EncodingMode, Integer> elementsLengthMap1w = new HashMap<>();
        elementsLengthMap1w.put(EncodingMode.Mode1, 2);
        elementsLengthMap1w.put(EncodingMode.Mode2, 3);
        elementsLengthMap1w.put(EncodingMode.Mode3, 4);
        elementsLengthMap1w.put(EncodingMode.Mode4, 5);
        elementsLengthMap1w.put(EncodingMode.Mode5, 6);
        elementsLengthMap1w.put(EncodingMode.Mode6, 1);
        elementsLengthMap1w.put(EncodingMode.Mode7, 1);
        elementsLengthMap1w.put(EncodingMode.Mode8, 1);
        elementsLengthMap1w.put(EncodingMode.Mode9, 1);
        elementsLengthMap1w.put(EncodingMode.ExtMode1, 2);
        elementsLengthMap1w.put(EncodingMode.ExtMode2, 3);
        elementsLengthMap1w.put(EncodingMode.ExtMode3, 4);
        elementsLengthMap1w.put(EncodingMode.ExtMode4, 5);
        elementsLengthMap1w.put(EncodingMode.ExtMode5, 6);
        elementsLengthMap1w.put(EncodingMode.ExtMode6, 1);
        elementsLengthMap1w.put(EncodingMode.ExtMode7, 1);
        elementsLengthMap1w.put(EncodingMode.ExtMode8, 1);
        elementsLengthMap1w.put(EncodingMode.ExtMode9, 1);
        // Uses the same mode-to-width table as encode128.
        appendModules(elementsLengthMap1w.get(mode), code);

        // The text is the input bytes framed by 128, which renderMatrix draws from clusterTable
        // row 96. All input bytes here are 0 to 127, because the lookup above returns on any other
        // value.
        final int[] baseData = new int[data.length + 2];
        baseData[0] = 128;
        for (int i = 0; i < data.length; i++) {
            baseData[i + 1] = data[i];
        }

        baseData[data.length + 1] = 128;

        renderMatrix(baseData);
    }

    /**
     * Draws data in the symbology chosen by type, at the width chosen by mode, then renders its
     * text. Each branch builds the full element string first and returns on a byte its tables
     * lack, so rejected input changes nothing. mode has to be in the branch's width tables, or
     * unboxing throws NullPointerException.
     */
    public final void encode(final byte[] data, final EncodingMode mode) {
        switch (type) {
            case 0: { // NW-7
                // NW-7 element patterns have eight elements per character, alternating set and
                // clear runs; each ends with a narrow clear run between characters. The start/stop
                // letters A to D, in either case, are not added here, so the caller includes them
                // in data.
                final SparseArray<String> code39bit = new SparseArray<>();
                code39bit.append('$', "NnWwNnNn");
                code39bit.append('+', "NnWnWnWn");
                code39bit.append('-', "NnNwWnNn");
                code39bit.append('.', "WnWnWnNn");
                code39bit.append('/', "WnWnNnWn");
                code39bit.append('0', "NnNnNwWn");
                code39bit.append('1', "NnNnWwNn");
                code39bit.append('2', "NnNwNnWn");
                code39bit.append('3', "WwNnNnNn");
                code39bit.append('4', "NnWnNwNn");
                code39bit.append('5', "WnNnNwNn");
                code39bit.append('6', "NwNnNnWn");
                code39bit.append('7', "NwNnWnNn");
                code39bit.append('8', "NwWnNnNn");
                code39bit.append('9', "WnNwNnNn");
                code39bit.append(':', "WnNnWnWn");
                code39bit.append('A', "NnWwNwNn");
                code39bit.append('B', "NwNwNnWn");
                code39bit.append('C', "NnNwNwWn");
                code39bit.append('D', "NnNwWwNn");
                code39bit.append('a', "NnWwNwNn");
                code39bit.append('b', "NwNwNnWn");
                code39bit.append('c', "NnNwNwWn");
                code39bit.append('d', "NnNwWwNn");

                final StringBuilder builder = new StringBuilder();
                String code = null;
                // Lowercase a to d have the same patterns as their uppercase forms. Any byte
                // without a pattern ends the method before drawing.
                for (final byte param : data) {
                    code = code39bit.get(param);
                    if (code == null) {
                        return;
                    }
                    builder.append(code);
                }

                code = builder.toString();

                // Wide and narrow widths in bits for each mode. Mode1 to Mode3 keep a 3:1 ratio
                // (6:2, 9:3, 12:4), Mode7 to Mode9 a 2:1 ratio, and each ExtMode matches its Mode.
                final HashMap<EncodingMode, Integer> c39emWideMap = new HashMap<>();
                c39emWideMap.put(EncodingMode.Mode1, 6);
                c39emWideMap.put(EncodingMode.Mode2, 9);
                c39emWideMap.put(EncodingMode.Mode3, 12);
                c39emWideMap.put(EncodingMode.Mode4, 5);
                c39emWideMap.put(EncodingMode.Mode5, 8);
                c39emWideMap.put(EncodingMode.Mode6, 10);
                c39emWideMap.put(EncodingMode.Mode7, 4);
                c39emWideMap.put(EncodingMode.Mode8, 6);
                c39emWideMap.put(EncodingMode.Mode9, 8);
                c39emWideMap.put(EncodingMode.ExtMode1, 6);
                c39emWideMap.put(EncodingMode.ExtMode2, 9);
                c39emWideMap.put(EncodingMode.ExtMode3, 12);
                c39emWideMap.put(EncodingMode.ExtMode4, 5);
                c39emWideMap.put(EncodingMode.ExtMode5, 8);
                c39emWideMap.put(EncodingMode.ExtMode6, 10);
                c39emWideMap.put(EncodingMode.ExtMode7, 4);
                c39emWideMap.put(EncodingMode.ExtMode8, 6);
                c39emWideMap.put(EncodingMode.ExtMode9, 8);

                final HashMap<EncodingMode, Integer> c39emNarrowMap = new HashMap<>();
                c39emNarrowMap.put(EncodingMode.Mode1, 2);
                c39emNarrowMap.put(EncodingMode.Mode2, 3);
                c39emNarrowMap.put(EncodingMode.Mode3, 4);
                c39emNarrowMap.put(EncodingMode.Mode4, 2);
                c39emNarrowMap.put(EncodingMode.Mode5, 3);
                c39emNarrowMap.put(EncodingMode.Mode6, 4);
                c39emNarrowMap.put(EncodingMode.Mode7, 2);
                c39emNarrowMap.put(EncodingMode.Mode8, 3);
                c39emNarrowMap.put(EncodingMode.Mode9, 4);
                c39emNarrowMap.put(EncodingMode.ExtMode1, 2);
                c39emNarrowMap.put(EncodingMode.ExtMode2, 3);
                c39emNarrowMap.put(EncodingMode.ExtMode3, 4);
                c39emNarrowMap.put(EncodingMode.ExtMode4, 2);
                c39emNarrowMap.put(EncodingMode.ExtMode5, 3);
                c39emNarrowMap.put(EncodingMode.ExtMode6, 4);
                c39emNarrowMap.put(EncodingMode.ExtMode7, 2);
                c39emNarrowMap.put(EncodingMode.ExtMode8, 3);
                c39emNarrowMap.put(EncodingMode.ExtMode9, 4);
                appendElements(code, c39emWideMap.get(mode), c39emNarrowMap.get(mode));

                // The text is data exactly as given, start/stop letters included.
                final int[] baseData = new int[data.length];
                for (int i = 0; i < data.length; i++) {
                    baseData[i] = data[i];
                }

                renderMatrix(baseData);
            }
            break;
            // Interleaved 2 of 5 takes digits in pairs: the first digit of a pair sets the set
            // runs, and the second sets the clear runs between them.
            case 1: { // Interleaved 2 of 5
                byte[] calibData = data;
                // An odd count gets a leading '0', which also appears in the text, so "123"
                // becomes "0123" and is encoded as the pairs 01 and 23. Empty data draws only the
                // start and stop patterns, and renderMatrix then has no text to write.
                if (data.length % 2 != 0) {
                    calibData = new byte[data.length + 1];
                    calibData[0] = '0';
                    System.arraycopy(data, 0, calibData, 1, data.length);
                }

                final SparseArray<String> code25bit_a = new SparseArray<>();
                code25bit_a.append('0', "NNWWN");
                code25bit_a.append('1', "WNNNW");
                code25bit_a.append('2', "NWNNW");
                code25bit_a.append('3', "WWNNN");
                code25bit_a.append('4', "NNWNW");
                code25bit_a.append('5', "WNWNN");
                code25bit_a.append('6', "NWWNN");
                code25bit_a.append('7', "NNNWW");
                code25bit_a.append('8', "WNNWN");
                code25bit_a.append('9', "NWNWN");

                final SparseArray<String> code25bit_b = new SparseArray<>();
                code25bit_b.append('0', "nnwwn");
                code25bit_b.append('1', "wnnnw");
                code25bit_b.append('2', "nwnnw");
                code25bit_b.append('3', "wwnnn");
                code25bit_b.append('4', "nnwnw");
                code25bit_b.append('5', "wnwnn");
                code25bit_b.append('6', "nwwnn");
                code25bit_b.append('7', "nnnww");
                code25bit_b.append('8', "wnnwn");
                code25bit_b.append('9', "nwnwn");

                final StringBuilder builder = new StringBuilder();
                // Start pattern: narrow set, narrow clear, narrow set, narrow clear.
                builder.append("NnNn");
                String code = null;
                // Each pair gives ten elements, alternating uppercase from the first digit and
                // lowercase from the second. calibData has an even length, so i + 1 is always in
                // range. A non-digit in either position returns before drawing.
                for (int i = 0; i < calibData.length; i += 2) {
                    final String code_a = code25bit_a.get(calibData[i]);
                    final String code_b = code25bit_b.get(calibData[i + 1]);
                    if (code_a == null || code_b == null) {
                        return;
                    }

                    builder.append(code_a.substring(0, 1));
                    builder.append(code_b.substring(0, 1));
                    builder.append(code_a.substring(1, 2));
                    builder.append(code_b.substring(1, 2));
                    builder.append(code_a.substring(2, 3));
                    builder.append(code_b.substring(2, 3));
                    builder.append(code_a.substring(3, 4));
                    builder.append(code_b.substring(3, 4));
                    builder.append(code_a.substring(4, 5));
                    builder.append(code_b.substring(4, 5));
                }

                // Stop pattern: wide set, narrow clear, narrow set.
                code = builder.append("WnN").toString();

                // Wide and narrow widths in bits for each mode. For example, Mode1 gives 5 and 2,
                // and Mode2 gives 10 and 4.
                final HashMap<EncodingMode, Integer> itf25emWideMap = new HashMap<>();
                itf25emWideMap.put(EncodingMode.Mode1, 5);
                itf25emWideMap.put(EncodingMode.Mode2, 10);
                itf25emWideMap.put(EncodingMode.Mode3, 15);
                itf25emWideMap.put(EncodingMode.Mode4, 4);
                itf25emWideMap.put(EncodingMode.Mode5, 8);
                itf25emWideMap.put(EncodingMode.Mode6, 12);
                itf25emWideMap.put(EncodingMode.Mode7, 6);
                itf25emWideMap.put(EncodingMode.Mode8, 9);
                itf25emWideMap.put(EncodingMode.Mode9, 12);
                itf25emWideMap.put(EncodingMode.ExtMode1, 5);
                itf25emWideMap.put(EncodingMode.ExtMode2, 10);
                itf25emWideMap.put(EncodingMode.ExtMode3, 15);
                itf25emWideMap.put(EncodingMode.ExtMode4, 4);
                itf25emWideMap.put(EncodingMode.ExtMode5, 8);
                itf25emWideMap.put(EncodingMode.ExtMode6, 12);
                itf25emWideMap.put(EncodingMode.ExtMode7, 6);
                itf25emWideMap.put(EncodingMode.ExtMode8, 9);
                itf25emWideMap.put(EncodingMode.ExtMode9, 12);

                final HashMap<EncodingMode, Integer> itf25emNarrowMap = new HashMap<>();
                itf25emNarrowMap.put(EncodingMode.Mode1, 2);
                itf25emNarrowMap.put(EncodingMode.Mode2, 4);
                itf25emNarrowMap.put(EncodingMode.Mode3, 6);
                itf25emNarrowMap.put(EncodingMode.Mode4, 2);
                itf25emNarrowMap.put(EncodingMode.Mode5, 4);
                itf25emNarrowMap.put(EncodingMode.Mode6, 6);
                itf25emNarrowMap.put(EncodingMode.Mode7, 2);
                itf25emNarrowMap.put(EncodingMode.Mode8, 3);
                itf25emNarrowMap.put(EncodingMode.Mode9, 4);
                itf25emNarrowMap.put(EncodingMode.ExtMode1, 2);
                itf25emNarrowMap.put(EncodingMode.ExtMode2, 4);
                itf25emNarrowMap.put(EncodingMode.ExtMode3, 6);
                itf25emNarrowMap.put(EncodingMode.ExtMode4, 2);
                itf25emNarrowMap.put(EncodingMode.ExtMode5, 4);
                itf25emNarrowMap.put(EncodingMode.ExtMode6, 6);
                itf25emNarrowMap.put(EncodingMode.ExtMode7, 2);
                itf25emNarrowMap.put(EncodingMode.ExtMode8, 3);
                itf25emNarrowMap.put(EncodingMode.ExtMode9, 4);
                appendElements(code, itf25emWideMap.get(mode), itf25emNarrowMap.get(mode));

                // The text is the digit string that was actually encoded, with any padding '0'
                // first.
                final int[] baseData = new int[calibData.length];
                for (int i = 0; i < calibData.length; i++) {
                    baseData[i] = calibData[i];
                }

                renderMatrix(baseData);
            }
            break;
            case 2: { // JAN 13
                // Accepts 12 or 13 bytes. Only the first 12 are copied; position 12 is filled from
                // checkDigit(data, 12).
                if (data.length != 12 && data.length != 13) {
                    return;
                }

                // A 13th byte, if given, is replaced by the computed check digit rather than
                // compared with it.
                final byte[] calibData = new byte[13];
                System.arraycopy(data, 0, calibData, 0, 12);
                calibData[12] = checkDigit(data, 12);

                // Maps the first digit to a 6-bit pattern, read from bit 5 down, that chooses set
                // A (0) or set B (1) for the next six digits. The first digit has no pattern of
                // its own; only this choice of sets carries it.
                final SparseIntArray prefixCode = new SparseIntArray();
                prefixCode.append('0', 0x00);
                prefixCode.append('1', 0x0B);
                prefixCode.append('2', 0x0D);
                prefixCode.append('3', 0x0E);
                prefixCode.append('4', 0x13);
                prefixCode.append('5', 0x19);
                prefixCode.append('6', 0x1C);
                prefixCode.append('7', 0x15);
                prefixCode.append('8', 0x16);
                prefixCode.append('9', 0x1A);

                final SparseArray<String> jan13Code_a = new SparseArray<>();
                jan13Code_a.append('0', "0001101");
                jan13Code_a.append('1', "0011001");
                jan13Code_a.append('2', "0010011");
                jan13Code_a.append('3', "0111101");
                jan13Code_a.append('4', "0100011");
                jan13Code_a.append('5', "0110001");
                jan13Code_a.append('6', "0101111");
                jan13Code_a.append('7', "0111011");
                jan13Code_a.append('8', "0110111");
                jan13Code_a.append('9', "0001011");

                final SparseArray<String> jan13Code_b = new SparseArray<>();
                jan13Code_b.append('0', "0100111");
                jan13Code_b.append('1', "0110011");
                jan13Code_b.append('2', "0011011");
                jan13Code_b.append('3', "0100001");
                jan13Code_b.append('4', "0011101");
                jan13Code_b.append('5', "0111001");
                jan13Code_b.append('6', "0000101");
                jan13Code_b.append('7', "0010001");
                jan13Code_b.append('8', "0001001");
                jan13Code_b.append('9', "0010111");

                final SparseArray<String> jan13Code_c = new SparseArray<>();
                jan13Code_c.append('0', "1110010");
                jan13Code_c.append('1', "1100110");
                jan13Code_c.append('2', "1101100");
                jan13Code_c.append('3', "1000010");
                jan13Code_c.append('4', "1011100");
                jan13Code_c.append('5', "1001110");
                jan13Code_c.append('6', "1010000");
                jan13Code_c.append('7', "1000100");
                jan13Code_c.append('8', "1001000");
                jan13Code_c.append('9', "1110100");

                final StringBuilder builder = new StringBuilder();
                // スタートバイナリコード
                builder.append("101");

                String code = null;
                // 先頭桁からパリティの並びを取得
                int parity = prefixCode.get(calibData[0]);
                // Tests bit 5 and then shifts left, so the six digits follow the pattern from left
                // to right. For example, first digit '1' gives 0x0B, binary 001011, so the sets
                // are A, A, B, A, B, B. A non-digit first byte finds no entry, gets 0 and uses set
                // A throughout.
                for (int i = 1; i < 7; i++) {
                    if ((parity & 0x20) == 0) {
                        code = jan13Code_a.get(calibData[i]);
                    } else {
                        code = jan13Code_b.get(calibData[i]);
                    }
                    if (code == null) {
                        return;
                    }
                    builder.append(code);
                    parity <<= 1;
                }
                // センターパターンバイナリコード
                builder.append("01010");
                // The last six digits, check digit included, all use set C.
                for (int i = 7; i < calibData.length; i++) {
                    code = jan13Code_c.get(calibData[i]);
                    if (code == null) {
                        return;
                    }
                    builder.append(code);
                }
                // 終了パターン
                code = builder.append("101").toString();

                final HashMap<EncodingMode, Integer> jan13emWideMap = new HashMap<>();
                jan13emWideMap.put(EncodingMode.Mode1, 2);
                jan13emWideMap.put(EncodingMode.Mode2, 3);
                jan13emWideMap.put(EncodingMode.Mode3, 4);
                jan13emWideMap.put(EncodingMode.Mode4, 5);
                jan13emWideMap.put(EncodingMode.Mode5, 6);
                jan13emWideMap.put(EncodingMode.Mode6, 1);
                jan13emWideMap.put(EncodingMode.Mode7, 1);
                jan13emWideMap.put(EncodingMode.Mode8, 1);
                jan13emWideMap.put(EncodingMode.Mode9, 1);
                jan13emWideMap.put(EncodingMode.ExtMode1, 2);
                jan13emWideMap.put(EncodingMode.ExtMode2, 3);
                jan13emWideMap.put(EncodingMode.ExtMode3, 4);
                jan13emWideMap.put(EncodingMode.ExtMode4, 5);
                jan13emWideMap.put(EncodingMode.ExtMode5, 6);
                jan13emWideMap.put(EncodingMode.ExtMode6, 1);
                jan13emWideMap.put(EncodingMode.ExtMode7, 1);
                jan13emWideMap.put(EncodingMode.ExtMode8, 1);
                jan13emWideMap.put(EncodingMode.ExtMode9, 1);
                // The module string is 3 + 6 × 7 + 5 + 6 × 7 + 3 = 95 modules, each drawn at the
                // mode's width, so Mode1 gives 190 bits.
                appendModules(jan13emWideMap.get(mode), code);

                // The text shows all 13 digits, with the computed check digit last.
                final int[] baseData = new int[calibData.length];
                for (int i = 0; i < calibData.length; i++) {
                    baseData[i] = calibData[i];
                }

                renderMatrix(baseData);
            }
            break;
            case 3: { // Code128
                this.encode128(data, mode);
            }
            break;
            case 4: { // JAN 8
                // Accepts 7 or 8 bytes. The first 7 are copied and position 7 is filled from
                // checkDigit(data, 7). The four left digits use set A and the four right digits use set
                // C.
                if (data.length != 7 && data.length != 8) {
                    return;
                }

                final byte[] calibData = new byte[8];
                System.arraycopy(data, 0, calibData, 0, 7);
                calibData[7] = checkDigit(data, 7);

                final SparseArray<String> jan8Code_a = new SparseArray<>();
                jan8Code_a.append('0', "0001101");
                jan8Code_a.append('1', "0011001");
                jan8Code_a.append('2', "0010011");
                jan8Code_a.append('3', "0111101");
                jan8Code_a.append('4', "0100011");
                jan8Code_a.append('5', "0110001");
                jan8Code_a.append('6', "0101111");
                jan8Code_a.append('7', "0111011");
                jan8Code_a.append('8', "0110111");
                jan8Code_a.append('9', "0001011");

                final SparseArray<String> jan8Code_c = new SparseArray<>();
                jan8Code_c.append('0', "1110010");
                jan8Code_c.append('1', "1100110");
                jan8Code_c.append('2', "1101100");
                jan8Code_c.append('3', "1000010");
                jan8Code_c.append('4', "1011100");
                jan8Code_c.append('5', "1001110");
                jan8Code_c.append('6', "1010000");
                jan8Code_c.append('7', "1000100");
                jan8Code_c.append('8', "1001000");
                jan8Code_c.append('9', "1110100");

                final StringBuilder builder = new StringBuilder();
                // スタートバイナリコード
                builder.append("101");

                String code = null;
                // Digits 0 to 3, including the first digit, are drawn here. No digit is implied by
                // a parity pattern as in JAN-13.
                for (int i = 0; i < 4; i++) {
                    code = jan8Code_a.get(calibData[i]);
                    if (code == null) {
                        return;
                    }
                    builder.append(code);
                }
                // センターパターンバイナリコード
                builder.append("01010");
                for (int i = 4; i < calibData.length; i++) {
                    code = jan8Code_c.get(calibData[i]);
                    if (code == null) {
                        return;
                    }
                    builder.append(code);
                }
                // 終了パターン
                code = builder.append("101").toString();

                final HashMap<EncodingMode, Integer> jan8emWideMap = new HashMap<>();
                jan8emWideMap.put(EncodingMode.Mode1, 2);
                jan8emWideMap.put(EncodingMode.Mode2, 3);
                jan8emWideMap.put(EncodingMode.Mode3, 4);
                jan8emWideMap.put(EncodingMode.Mode4, 5);
                jan8emWideMap.put(EncodingMode.Mode5, 6);
                jan8emWideMap.put(EncodingMode.Mode6, 1);
                jan8emWideMap.put(EncodingMode.Mode7, 1);
                jan8emWideMap.put(EncodingMode.Mode8, 1);
                jan8emWideMap.put(EncodingMode.Mode9, 1);
                jan8emWideMap.put(EncodingMode.ExtMode1, 2);
                jan8emWideMap.put(EncodingMode.ExtMode2, 3);
                jan8emWideMap.put(EncodingMode.ExtMode3, 4);
                jan8emWideMap.put(EncodingMode.ExtMode4, 5);
                jan8emWideMap.put(EncodingMode.ExtMode5, 6);
                jan8emWideMap.put(EncodingMode.ExtMode6, 1);
                jan8emWideMap.put(EncodingMode.ExtMode7, 1);
                jan8emWideMap.put(EncodingMode.ExtMode8, 1);
                jan8emWideMap.put(EncodingMode.ExtMode9, 1);
                // 3 + 4 × 7 + 5 + 4 × 7 + 3 = 67 modules in total.
                appendModules(jan8emWideMap.get(mode), code);

                // The text shows all eight digits, check digit included.
                final int[] baseData = new int[calibData.length];
                for (int i = 0; i < calibData.length; i++) {
                    baseData[i] = calibData[i];
                }

                renderMatrix(baseData);
            }
            break;
            case 5: { // Code39
                // Code 39 patterns of ten elements, alternating set and clear runs and ending with
                // a narrow clear run that separates characters. Only uppercase letters, digits,
                // space and - . $ / + % have entries, so lowercase input returns without drawing.
                // put behaves like append here because the keys are distinct.
                final SparseArray<String> code39s = new SparseArray<>();
                code39s.put(' ', "NwWnNnWnNn");
                code39s.put('$', "NwNwNwNnNn");
                code39s.put('%', "NnNwNwNwNn");
                code39s.put('+', "NwNnNwNwNn");
                code39s.put('-', "NwNnNnWnWn");
                code39s.put('.', "WwNnNnWnNn");
                code39s.put('/', "NwNwNnNwNn");
                code39s.put('0', "NnNwWnWnNn");
                code39s.put('1', "WnNwNnNnWn");
                code39s.put('2', "NnWwNnNnWn");
                code39s.put('3', "WnWwNnNnNn");
                code39s.put('4', "NnNwWnNnWn");
                code39s.put('5', "WnNwWnNnNn");
                code39s.put('6', "NnWwWnNnNn");
                code39s.put('7', "NnNwNnWnWn");
                code39s.put('8', "WnNwNnWnNn");
                code39s.put('9', "NnWwNnWnNn");
                code39s.put('A', "WnNnNwNnWn");
                code39s.put('B', "NnWnNwNnWn");
                code39s.put('C', "WnWnNwNnNn");
                code39s.put('D', "NnNnWwNnWn");
                code39s.put('E', "WnNnWwNnNn");
                code39s.put('F', "NnWnWwNnNn");
                code39s.put('G', "NnNnNwWnWn");
                code39s.put('H', "WnNnNwWnNn");
                code39s.put('I', "NnWnNwWnNn");
                code39s.put('J', "NnNnWwWnNn");
                code39s.put('K', "WnNnNnNwWn");
                code39s.put('L', "NnWnNnNwWn");
                code39s.put('M', "WnWnNnNwNn");
                code39s.put('N', "NnNnWnNwWn");
                code39s.put('O', "WnNnWnNwNn");
                code39s.put('P', "NnWnWnNwNn");
                code39s.put('Q', "NnNnNnWwWn");
                code39s.put('R', "WnNnNnWwNn");
                code39s.put('S', "NnWnNnWwNn");
                code39s.put('T', "NnNnWnWwNn");
                code39s.put('U', "WwNnNnNnWn");
                code39s.put('V', "NwWnNnNnWn");
                code39s.put('W', "WwWnNnNnNn");
                code39s.put('X', "NwNnWnNnWn");
                code39s.put('Y', "WwNnWnNnNn");
                code39s.put('Z', "NwWnWnNnNn");
                String code = null;
                final StringBuilder builder = new StringBuilder();
                builder.append("NwNnWnWnNn"); // スタート
                // '*' has no entry, so the start/stop pattern comes only from the two appends
                // around this loop, and the text shows data alone.
                for (final byte param : data) {
                    code = code39s.get(param);
                    if (code == null) {
                        return;
                    }
                    builder.append(code);
                }
                builder.append("NwNnWnWnNn"); // ストップ

                code = builder.toString();

                final HashMap<EncodingMode, Integer> c39extModeMap1 = new HashMap<>();
                c39extModeMap1.put(EncodingMode.Mode1, 6);
                c39extModeMap1.put(EncodingMode.Mode2, 9);
                c39extModeMap1.put(EncodingMode.Mode3, 12);
                c39extModeMap1.put(EncodingMode.Mode4, 5);
                c39extModeMap1.put(EncodingMode.Mode5, 8);
                c39extModeMap1.put(EncodingMode.Mode6, 10);
                c39extModeMap1.put(EncodingMode.Mode7, 4);
                c39extModeMap1.put(EncodingMode.Mode8, 6);
                c39extModeMap1.put(EncodingMode.Mode9, 8);
                c39extModeMap1.put(EncodingMode.ExtMode1, 6);
                c39extModeMap1.put(EncodingMode.ExtMode2, 9);
                c39extModeMap1.put(EncodingMode.ExtMode3, 12);
                c39extModeMap1.put(EncodingMode.ExtMode4, 5);
                c39extModeMap1.put(EncodingMode.ExtMode5, 8);
                c39extModeMap1.put(EncodingMode.ExtMode6, 10);
                c39extModeMap1.put(EncodingMode.ExtMode7, 4);
                c39extModeMap1.put(EncodingMode.ExtMode8, 6);
                c39extModeMap1.put(EncodingMode.ExtMode9, 8);
                final HashMap<EncodingMode, Integer> c39extModeMap2 = new HashMap<>();
                c39extModeMap2.put(EncodingMode.Mode1, 2);
                c39extModeMap2.put(EncodingMode.Mode2, 3);
                c39extModeMap2.put(EncodingMode.Mode3, 4);
                c39extModeMap2.put(EncodingMode.Mode4, 2);
                c39extModeMap2.put(EncodingMode.Mode5, 3);
                c39extModeMap2.put(EncodingMode.Mode6, 4);
                c39extModeMap2.put(EncodingMode.Mode7, 2);
                c39extModeMap2.put(EncodingMode.Mode8, 3);
                c39extModeMap2.put(EncodingMode.Mode9, 4);
                c39extModeMap2.put(EncodingMode.ExtMode1, 2);
                c39extModeMap2.put(EncodingMode.ExtMode2, 3);
                c39extModeMap2.put(EncodingMode.ExtMode3, 4);
                c39extModeMap2.put(EncodingMode.ExtMode4, 2);
                c39extModeMap2.put(EncodingMode.ExtMode5, 3);
                c39extModeMap2.put(EncodingMode.ExtMode6, 4);
                c39extModeMap2.put(EncodingMode.ExtMode7, 2);
                c39extModeMap2.put(EncodingMode.ExtMode8, 3);
                c39extModeMap2.put(EncodingMode.ExtMode9, 4);
                // Same widths per mode as NW-7; for example, Mode1 gives 6 and 2 bits.
                appendElements(code, c39extModeMap1.get(mode), c39extModeMap2.get(mode));

                final int[] baseData = new int[data.length];
                for (int i = 0; i < data.length; i++) {
                    baseData[i] = data[i];
                }

                renderMatrix(baseData);
            }
            break;
            case 6: { // Code93 (全128文字対応)
                this.encode93(data, mode);
            }
            break;
            case 7: { // UPC-A
                // Accepts 11 or 12 bytes. The first 11 are copied and position 11 is filled from
                // checkDigit(data, 11).
                if (data.length != 11 && data.length != 12) {
                    return;
                }

                final byte[] calibData = new byte[12];
                System.arraycopy(data, 0, calibData, 0, 11);
                calibData[11] = checkDigit(data, 11);

                final SparseArray<String> ean13Code_a = new SparseArray<>();
                ean13Code_a.append('0', "0001101");
                ean13Code_a.append('1', "0011001");
                ean13Code_a.append('2', "0010011");
                ean13Code_a.append('3', "0111101");
                ean13Code_a.append('4', "0100011");
                ean13Code_a.append('5', "0110001");
                ean13Code_a.append('6', "0101111");
                ean13Code_a.append('7', "0111011");
                ean13Code_a.append('8', "0110111");
                ean13Code_a.append('9', "0001011");

                final SparseArray<String> ean13Code_c = new SparseArray<>();
                ean13Code_c.append('0', "1110010");
                ean13Code_c.append('1', "1100110");
                ean13Code_c.append('2', "1101100");
                ean13Code_c.append('3', "1000010");
                ean13Code_c.append('4', "1011100");
                ean13Code_c.append('5', "1001110");
                ean13Code_c.append('6', "1010000");
                ean13Code_c.append('7', "1000100");
                ean13Code_c.append('8', "1001000");
                ean13Code_c.append('9', "1110100");

                final StringBuilder builder = new StringBuilder();
                // スタートバイナリコード
                builder.append("101");

                String code = null;
                // UPC-A uses no parity pattern. The first six digits, including the leading one,
                // use set A, and the last six, check digit included, use set C, for 95 modules in
                // all.
                for (int i = 0; i < 6; i++) {
                    code = ean13Code_a.get(calibData[i]);
                    if (code == null) {
                        return;
                    }
                    builder.append(code);
                }
                // センターパターンバイナリコード
                builder.append("01010");
                for (int i = 6; i < calibData.length; i++) {
                    code = ean13Code_c.get(calibData[i]);
                    if (code == null) {
                        return;
                    }
                    builder.append(code);
                }
                // 終了パターン
                code = builder.append("101").toString();

                final HashMap<EncodingMode, Integer> ean13emWideMap = new HashMap<>();
                ean13emWideMap.put(EncodingMode.Mode1, 2);
                ean13emWideMap.put(EncodingMode.Mode2, 3);
                ean13emWideMap.put(EncodingMode.Mode3, 4);
                ean13emWideMap.put(EncodingMode.Mode4, 5);
                ean13emWideMap.put(EncodingMode.Mode5, 6);
                ean13emWideMap.put(EncodingMode.Mode6, 1);
                ean13emWideMap.put(EncodingMode.Mode7, 1);
                ean13emWideMap.put(EncodingMode.Mode8, 1);
                ean13emWideMap.put(EncodingMode.Mode9, 1);
                ean13emWideMap.put(EncodingMode.ExtMode1, 2);
                ean13emWideMap.put(EncodingMode.ExtMode2, 3);
                ean13emWideMap.put(EncodingMode.ExtMode3, 4);
                ean13emWideMap.put(EncodingMode.ExtMode4, 5);
                ean13emWideMap.put(EncodingMode.ExtMode5, 6);
                ean13emWideMap.put(EncodingMode.ExtMode6, 1);
                ean13emWideMap.put(EncodingMode.ExtMode7, 1);
                ean13emWideMap.put(EncodingMode.ExtMode8, 1);
                ean13emWideMap.put(EncodingMode.ExtMode9, 1);
                appendModules(ean13emWideMap.get(mode), code);

                // 文字表示はチェックデジットを除く11桁
                final int[] baseData = new int[11];
                for (int i = 0; i < 11; i++) {
                    baseData[i] = calibData[i];
                }

                renderMatrix(baseData);
            }
            break;
            // UPC-E, used for any type not listed above. data is an 11- or 12-digit UPC-A number
            // with number system 0. It is compressed to six digits when its zeros fall into one of
            // the four layouts below; otherwise nothing is drawn.
            default: // UPC-E
                byte[] calibData = null;
                if (data.length == 11 || data.length == 12) {
                    calibData = new byte[7];

                    // Position 6 is filled from checkDigit(data, 11), and that byte also keys the
                    // parity table below.
                    final byte checkData = checkDigit(data, 11);

                    // b_4 holds when the number system is '0' and digits 4 to 7 are all '0'. c_4
                    // holds when the number system is '0' and digits 6 to 9 are all '0'. The
                    // branches are tried in order and the first match wins.
                    final boolean b_4 = (data[0] == 0x30)
                            && (data[4] == 0x30)
                            && (data[5] == 0x30)
                            && (data[6] == 0x30)
                            && (data[7] == 0x30);
                    final boolean c_4 = (data[0] == 0x30)
                            && (data[6] == 0x30)
                            && (data[7] == 0x30)
                            && (data[8] == 0x30)
                            && (data[9] == 0x30);
                    // A digit 3 of '0' to '2' is kept as the sixth digit. For example, 01200000345
                    // passes b_4 with digit 3 '0', giving 1, 2, 3, 4, 5, 0.
                    if (b_4 && (0x30 <= data[3]) && (data[3] <= 0x32)) {
                        calibData[0] = data[1];
                        calibData[1] = data[2];
                        calibData[2] = data[8];
                        calibData[3] = data[9];
                        calibData[4] = data[10];
                        calibData[5] = data[3];
                        calibData[6] = checkData;
                    } else if (b_4 && (data[8] == 0x30)) {
                        calibData[0] = data[1];
                        calibData[1] = data[2];
                        calibData[2] = data[3];
                        calibData[3] = data[9];
                        calibData[4] = data[10];
                        calibData[5] = 0x33;
                        calibData[6] = checkData;
                    } else if (c_4 && (data[5] == 0x30)) {
                        calibData[0] = data[1];
                        calibData[1] = data[2];
                        calibData[2] = data[3];
                        calibData[3] = data[4];
                        calibData[4] = data[10];
                        calibData[5] = 0x34;
                        calibData[6] = checkData;
                    } else if (c_4 && (0x35 <= data[10]) && (data[10] <= 0x39)) {
                        calibData[0] = data[1];
                        calibData[1] = data[2];
                        calibData[2] = data[3];
                        calibData[3] = data[4];
                        calibData[4] = data[5];
                        calibData[5] = data[10];
                        calibData[6] = checkData;
                    } else {
                        // No layout fits, so nothing is drawn.
                        return;
                    }
                } else {
                    return;
                }

                // Maps the check digit to the set pattern for the six digits, read from bit 5
                // down, where 0 picks set A and 1 picks set B. For example, check '0' gives 0x38,
                // binary 111000, so the sets are B, B, B, A, A, A.
                final SparseIntArray codabarPrefix = new SparseIntArray();
                codabarPrefix.append('0', 0x38);
                codabarPrefix.append('1', 0x34);
                codabarPrefix.append('2', 0x32);
                codabarPrefix.append('3', 0x31);
                codabarPrefix.append('4', 0x2C);
                codabarPrefix.append('5', 0x26);
                codabarPrefix.append('6', 0x23);
                codabarPrefix.append('7', 0x2A);
                codabarPrefix.append('8', 0x29);
                codabarPrefix.append('9', 0x25);

                final SparseArray<String> codabarCode_a = new SparseArray<>();
                codabarCode_a.append('0', "0001101");
                codabarCode_a.append('1', "0011001");
                codabarCode_a.append('2', "0010011");
                codabarCode_a.append('3', "0111101");
                codabarCode_a.append('4', "0100011");
                codabarCode_a.append('5', "0110001");
                codabarCode_a.append('6', "0101111");
                codabarCode_a.append('7', "0111011");
                codabarCode_a.append('8', "0110111");
                codabarCode_a.append('9', "0001011");

                final SparseArray<String> codabarCode_b = new SparseArray<>();
                codabarCode_b.append('0', "0100111");
                codabarCode_b.append('1', "0110011");
                codabarCode_b.append('2', "0011011");
                codabarCode_b.append('3', "0100001");
                codabarCode_b.append('4', "0011101");
                codabarCode_b.append('5', "0111001");
                codabarCode_b.append('6', "0000101");
                codabarCode_b.append('7', "0010001");
                codabarCode_b.append('8', "0001001");
                codabarCode_b.append('9', "0010111");

                final StringBuilder builder = new StringBuilder();
                // スタートバイナリコード
                builder.append("101");

                String code = null;
                // checkDigit always returns '0' to '9', so this lookup always finds an entry.
                int parity = codabarPrefix.get(calibData[6]);
                for (int i = 0; i < 6; i++) {
                    if ((parity & 0x20) == 0) {
                        code = codabarCode_a.get(calibData[i]);
                    } else {
                        code = codabarCode_b.get(calibData[i]);
                    }
                    if (code == null) {
                        return;
                    }
                    builder.append(code);
                    parity <<= 1;
                }
                // 終了パターン
                code = builder.append("010101").toString();

                // The 3-module start, six digits of 7 modules and the 6-module end pattern make 51
                // modules.
                final HashMap<EncodingMode, Integer> codabarEmWideMap = new HashMap<>();
                codabarEmWideMap.put(EncodingMode.Mode1, 2);
                codabarEmWideMap.put(EncodingMode.Mode2, 3);
                codabarEmWideMap.put(EncodingMode.Mode3, 4);
                codabarEmWideMap.put(EncodingMode.Mode4, 5);
                codabarEmWideMap.put(EncodingMode.Mode5, 6);
                codabarEmWideMap.put(EncodingMode.Mode6, 1);
                codabarEmWideMap.put(EncodingMode.Mode7, 1);
                codabarEmWideMap.put(EncodingMode.Mode8, 1);
                codabarEmWideMap.put(EncodingMode.Mode9, 1);
                codabarEmWideMap.put(EncodingMode.ExtMode1, 2);
                codabarEmWideMap.put(EncodingMode.ExtMode2, 3);
                codabarEmWideMap.put(EncodingMode.ExtMode3, 4);
                codabarEmWideMap.put(EncodingMode.ExtMode4, 5);
                codabarEmWideMap.put(EncodingMode.ExtMode5, 6);
                codabarEmWideMap.put(EncodingMode.ExtMode6, 1);
                codabarEmWideMap.put(EncodingMode.ExtMode7, 1);
                codabarEmWideMap.put(EncodingMode.ExtMode8, 1);
                codabarEmWideMap.put(EncodingMode.ExtMode9, 1);
                appendModules(codabarEmWideMap.get(mode), code);

                // The text is only the six compressed digits; the number system and check digit
                // are not printed.
                final int[] baseData = new int[6];
                for (int i = 0; i < 6; i++) {
                    baseData[i] = calibData[i];
                }

                renderMatrix(baseData);
                break;
        }
    }

    /**
     * EAN/UPC check digit, as an ASCII digit, of the first length bytes of data: the digits are weighted
     * 3, 1, 3, ... from the rightmost one, and the check digit brings the sum up to a multiple of 10.
     */
    private static byte checkDigit(final byte[] data, final int length) {
        // Weight 3 goes to positions whose distance from length is odd, which includes the last
        // digit. For example, 4901234 gives 4×3 + 9×1 + 0×3 + 1×1 + 2×3 + 3×1 + 4×3 = 43, and (10
        // − 3) % 10 gives '7'.
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (data[i] - '0') * ((length - i) % 2 == 1 ? 3 : 1);
        }
        // floorMod keeps the remainder in 0 to 9 even when non-digit bytes make sum negative. The
        // outer % 10 turns a remainder of 0 into check digit '0' rather than 10, so the result is
        // always '0' to '9'.
        return (byte) ('0' + (10 - Math.floorMod(sum, 10)) % 10);
    }
}
