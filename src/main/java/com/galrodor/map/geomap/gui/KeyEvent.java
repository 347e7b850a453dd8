/*
 * Carries a single keyboard event: its kind and either a numeric key code or a character. Digit
 * and letter codes equal their own character values, so for those keys a code and a character
 * compare alike. The fields are public and mutable. Each constructor sets type plus only one of
 * code or character, and the other keeps its default of zero.
 */
package com.galrodor.map.geomap.gui;

public class KeyEvent
{
  public static final int TYPE_TYPED      = 0;
  public static final int TYPE_PRESSED    = 1;
  public static final int TYPE_RELEASED   = 2;

  /**
   * Meant to hold one of the TYPE_ constants, but nothing keeps other values out.
   */
  public int type;
  /**
   * Set only by the char constructor; it stays the zero char for events built from a code.
   */
  public char character;

  /**
   * Compared against the CODE_ constants; it stays 0 for events built from a character.
   */
  public int code;

  /**
   * Digit codes equal the digit characters, e.g. CODE_0 is 48 and CODE_9 is 57.
   */
  public static final int CODE_0 = '0';
  public static final int CODE_1 = '1';
  public static final int CODE_2 = '2';
  public static final int CODE_3 = '3';
  public static final int CODE_4 = '4';
  public static final int CODE_5 = '5';
  public static final int CODE_6 = '6';
  public static final int CODE_7 = '7';
  public static final int CODE_8 = '8';
  public static final int CODE_9 = '9';

  /**
   * Letter codes use uppercase characters only, e.g. CODE_A is 65. A lowercase value such as 'a'
   * (97) matches CODE_NUMPAD1 instead.
   */
  public static final int CODE_A = 'A';
  public static final int CODE_B = 'B';
  public static final int CODE_C = 'C';
  public static final int CODE_D = 'D';
  public static final int CODE_E = 'E';
  public static final int CODE_F = 'F';
  public static final int CODE_G = 'G';
  public static final int CODE_H = 'H';
  public static final int CODE_I = 'I';
  public static final int CODE_J = 'J';
  public static final int CODE_K = 'K';
  public static final int CODE_L = 'L';
  public static final int CODE_M = 'M';
  public static final int CODE_N = 'N';
  public static final int CODE_O = 'O';
  public static final int CODE_P = 'P';
  public static final int CODE_Q = 'Q';
  public static final int CODE_R = 'R';
  public static final int CODE_S = 'S';
  public static final int CODE_T = 'T';
  public static final int CODE_U = 'U';
  public static final int CODE_V = 'V';
  public static final int CODE_W = 'W';
  public static final int CODE_X = 'X';
  public static final int CODE_Y = 'Y';
  public static final int CODE_Z = 'Z';

  /**
   * CODE_ENTER is 10, the same value as the newline character.
   */
  public static final int CODE_ENTER         = 10;
  public static final int CODE_BACK_SPACE    = 8;
  public static final int CODE_TAB           = 9;
  public static final int CODE_CANCEL        = 3;
  public static final int CODE_CLEAR         = 12;
  public static final int CODE_SHIFT         = 16;
  public static final int CODE_CONTROL       = 17;
  public static final int CODE_ALT           = 18;
  public static final int CODE_CAPS_LOCK     = 20;
  public static final int CODE_ESCAPE        = 27;
  public static final int CODE_SPACE         = 32;
  public static final int CODE_PAGE_UP       = 33;
  public static final int CODE_PAGE_DOWN     = 34;
  public static final int CODE_END           = 35;
  public static final int CODE_HOME          = 36;
  public static final int CODE_LEFT          = 37;
  public static final int CODE_UP            = 38;
  public static final int CODE_RIGHT         = 39;
  public static final int CODE_DOWN          = 40;
  public static final int CODE_COMMA         = 44;
  public static final int CODE_MINUS         = 45;
  public static final int CODE_PERIOD        = 46;
  public static final int CODE_SLASH         = 47; // /
  public static final int CODE_SEMICOLON     = 59;
  public static final int CODE_EQUALS        = 61;
  public static final int CODE_OPEN_BRACKET  = 91;
  public static final int CODE_BACK_SLASH    = 92;
  public static final int CODE_CLOSE_BRACKET = 93;
  /**
   * Numpad digit codes run from 96 to 105 in order, so CODE_NUMPAD0 + n gives the code for numpad
   * digit n.
   */
  public static final int CODE_NUMPAD0       = 96;
  public static final int CODE_NUMPAD1       = 97;
  public static final int CODE_NUMPAD2       = 98;
  public static final int CODE_NUMPAD3       = 99;
  public static final int CODE_NUMPAD4       = 100;
  public static final int CODE_NUMPAD5       = 101;
  public static final int CODE_NUMPAD6       = 102;
  public static final int CODE_NUMPAD7       = 103;
  public static final int CODE_NUMPAD8       = 104;
  public static final int CODE_NUMPAD9       = 105;
  public static final int CODE_MULTIPLY      = 106;
  public static final int CODE_ADD           = 107;
  public static final int CODE_SEPARATOR     = 108;
  public static final int CODE_SUBTRACT      = 109;
  public static final int CODE_DECIMAL       = 110;
  public static final int CODE_DIVIDE        = 111;

  public static final int CODE_DELETE        = 127; // DEL

  public static final int CODE_NUM_LOCK      = 144;
  public static final int CODE_SCROLL_LOCK   = 145;
  /**
   * Function key codes run from 112 to 123 in order, so CODE_F1 + n - 1 gives Fn. They lie below
   * CODE_NUM_LOCK even though they are declared after it.
   */
  public static final int CODE_F1            = 112;
  public static final int CODE_F2            = 113;
  public static final int CODE_F3            = 114;
  public static final int CODE_F4            = 115;
  public static final int CODE_F5            = 116;
  public static final int CODE_F6            = 117;
  public static final int CODE_F7            = 118;
  public static final int CODE_F8            = 119;
  public static final int CODE_F9            = 120;
  public static final int CODE_F10           = 121;
  public static final int CODE_F11           = 122;
  public static final int CODE_F12           = 123;

  public static final int CODE_INSERT        = 155;

  /**
   * These symbol codes are not their character values: CODE_LESS is 153 while '<' is 60, so a
   * character cannot be compared against them.
   */
  public static final int CODE_LESS         = 153;  // <
  public static final int CODE_QUOTEDBL     = 152;
  public static final int CODE_AMPERSAND    = 150;
  public static final int CODE_ASTERISK     = 151;
  public static final int CODE_GREATER      = 160;
  public static final int CODE_BRACELEFT    = 161;
  public static final int CODE_BRACERIGHT   = 162;
  /**
   * At 0x0201 (513), CODE_COLON lies outside the 0 to 255 range of every other code.
   */
  public static final int CODE_COLON        = 0x0201;


  public KeyEvent()
  {
  }

  public KeyEvent(int type, int code)
  {
    this.type = type;
    this.code = code;
  }

  /**
   * Leaves code at 0, which matches no CODE_ constant.
   */
  public KeyEvent(int type, char character)
  {
    this.type = type;
    this.character = character;
  }

  /**
   * Prints the code in hex but not the character, so an event built from a char shows code=0x0.
   * For example, new KeyEvent(TYPE_PRESSED, CODE_ENTER) prints type=1 code=0xa.
   */
  public String toString()
  {
    return "KeyEvent: type=" + type + " code=0x" + Integer.toHexString(code);
  }
}
