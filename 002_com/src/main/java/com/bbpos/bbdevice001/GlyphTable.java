/*
 * Maps DeviceController.GlyphKey values to fixed 16-byte bitmaps: the letters A to Z (with the key
 * o in the slot between N and P), a set of currency signs, a blank SPACE entry and two punctuation
 * marks. The static initializer fills the table once when the class is initialized, and other code
 * in the package then reads it through the glyphBitmaps field. Nothing here interprets or checks
 * the bytes, so their meaning is fixed by whatever code consumes them.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Holds no instance state and declares no constructor or methods, so it serves only to hold the
 * static table. Being package-private and final, it cannot be used outside the package or
 * subclassed.
 */
final class GlyphTable {
   /**
    * Hashtable synchronizes each call and rejects null keys or values. final fixes only the
    * reference, so entries and the arrays themselves can still be changed by any code that reaches
    * them. A lookup for a key never put here returns null.
    */
   protected static final Hashtable<DeviceController.GlyphKey, byte[]> glyphBitmaps = new Hashtable<>();

   static {
      // Bytes are signed in Java, so values from 128 to 255 have to be written as negative
      // literals such as -4 or -124.
      glyphBitmaps.put(DeviceController.GlyphKey.A, new byte[]{0, 0, -32, 63, 16, 2, 8, 2, 4, 2, 4, 2, -4, 63, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.B, new byte[]{0, 0, -4, 63, -124, 32, -124, 32, -124, 32, -124, 32, 120, 31, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.C, new byte[]{0, 0, -16, 15, 8, 16, 4, 32, 4, 32, 4, 32, 8, 16, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.D, new byte[]{0, 0, -4, 63, 4, 32, 4, 32, 4, 32, 4, 32, -8, 31, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.E, new byte[]{0, 0, -4, 63, -124, 32, -124, 32, -124, 32, -124, 32, 4, 32, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.F, new byte[]{0, 0, -4, 63, -124, 0, -124, 0, -124, 0, -124, 0, 4, 0, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.G, new byte[]{0, 0, -8, 31, 4, 32, 4, 32, 4, 34, 4, 34, 8, 30, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.H, new byte[]{0, 0, -4, 63, -128, 0, -128, 0, -128, 0, -128, 0, -4, 63, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.I, new byte[]{0, 0, 4, 32, 4, 32, 4, 32, -4, 63, 4, 32, 4, 32, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.J, new byte[]{0, 0, 0, 24, 4, 32, 4, 32, 4, 32, 4, 32, -4, 31, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.K, new byte[]{0, 0, -4, 63, -128, 1, 96, 1, 16, 2, 8, 4, 4, 56, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.L, new byte[]{0, 0, -4, 63, 0, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.M, new byte[]{0, 0, -4, 63, 8, 0, 16, 0, 16, 0, 8, 0, -4, 63, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.N, new byte[]{0, 0, -4, 63, 32, 0, 64, 0, -128, 0, 0, 1, -4, 63, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.o, new byte[]{0, 0, -8, 31, 4, 32, 4, 32, 4, 32, 4, 32, -8, 31, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.P, new byte[]{0, 0, -4, 63, -124, 0, -124, 0, -124, 0, -124, 0, 120, 0, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.Q, new byte[]{0, 0, -8, 31, 4, 16, 4, 16, 4, 16, 4, 16, -8, 47, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.R, new byte[]{0, 0, -4, 63, 4, 1, 4, 1, 4, 3, 4, 5, -8, 56, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.S, new byte[]{0, 0, 120, 16, -124, 32, -124, 32, -124, 32, -124, 32, 8, 31, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.T, new byte[]{0, 0, 4, 0, 4, 0, 4, 0, -4, 63, 4, 0, 4, 0, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.U, new byte[]{0, 0, -4, 63, 0, 32, 0, 32, 0, 32, 0, 32, -4, 63, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.V, new byte[]{0, 0, -4, 15, 0, 16, 0, 32, 0, 32, 0, 16, -4, 15, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.W, new byte[]{0, 0, -4, 63, 0, 32, 0, 60, 0, 32, 0, 32, -4, 31, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.X, new byte[]{0, 0, 60, 60, 64, 2, -128, 0, 0, 1, 64, 2, 60, 60, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.Y, new byte[]{0, 0, 60, 0, 64, 0, -128, 0, -128, 63, 64, 0, 60, 0, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.Z, new byte[]{0, 0, 4, 60, 4, 34, 4, 33, -124, 32, 68, 32, 60, 32, 0, 0});
      // The currency entries follow the letters, and each of these arrays likewise has 16
      // elements.
      glyphBitmaps.put(DeviceController.GlyphKey.RUPEE, new byte[]{0, 0, 54, 3, 54, 15, -66, 61, -2, -15, -10, -64, 54, 0, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.YEN, new byte[]{0, 0, 28, 5, 96, 5, -128, 63, -128, 63, 96, 5, 28, 5, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.POUND, new byte[]{0, 0, 0, 97, -8, 127, -4, 95, 12, 65, 12, 65, 24, 64, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.EURO, new byte[]{0, 0, 64, 1, -8, 31, -4, 63, 68, 33, 68, 33, 76, 48, 24, 24});
      glyphBitmaps.put(DeviceController.GlyphKey.WON, new byte[]{-128, 2, -8, 15, -128, 18, -8, 15, -128, 18, -8, 15, -128, 2, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.DIRHAM, new byte[]{-2, 103, 0, 0, 0, 16, 0, 0, 48, 8, 96, 8, -64, 8, -128, 7});
      glyphBitmaps.put(DeviceController.GlyphKey.RIYAL, new byte[]{0, 0, 0, 14, 0, 24, 0, 16, 0, 16, 0, 24, -4, 15, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.RIYAL_2, new byte[]{-4, 79, 0, 24, 0, 80, 0, 24, 0, 78, 0, 96, 0, 60, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.DOLLAR, new byte[]{0, 0, 112, 8, -120, 16, -4, 63, -120, 16, 16, 15, 0, 0, 0, 0});
      // new byte[16] is zero-filled, which gives SPACE the same length as the other entries with
      // every byte set to 0.
      glyphBitmaps.put(DeviceController.GlyphKey.SPACE, new byte[16]);
      glyphBitmaps.put(DeviceController.GlyphKey.SLASH_AND_DOT, new byte[]{0, 0, 0, 48, 0, 12, 0, 3, -64, 0, 48, 48, 12, 48, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.DOT, new byte[]{0, 0, 0, 48, 0, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
      // YUAN is given the same 16 values as YEN but in its own array, so editing one entry leaves
      // the other unchanged.
      glyphBitmaps.put(DeviceController.GlyphKey.YUAN, new byte[]{0, 0, 28, 5, 96, 5, -128, 63, -128, 63, 96, 5, 28, 5, 0, 0});
      glyphBitmaps.put(DeviceController.GlyphKey.NEW_SHEKEL, new byte[]{0, 0, -8, 31, 8, 0, -24, 31, 8, 16, -8, 23, 0, 16, -8, 31});
   }
}
