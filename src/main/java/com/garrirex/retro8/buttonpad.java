/*
 * Touch area split into a 3x3 grid: on touch down, the middle-right cell gives bit 0x1, the
 * bottom-middle cell gives 0x2, and any other cell gives nothing.
 */
package com.garrirex.retro8;

import android.content.Context;

final class buttonpad extends Connector  {
  int y1;
  int y2;
  int x1;
  int x2;

  public buttonpad(Context context) {
    super(context);
    maskValue = 0x3; 
  }

  final int getTouchDown(int x, int y, float icon_size) {
     if (y < y1) {
      if (x > x1) {
        if (x > x2)
          return 0;
      }
    } else if (y < y2) {
      if (x < x1) {
        return 0;
      }
      if (x > x2) {
        newButtonPressed();
        return 0x1;
      }
    } else {
      if (x > x1 && x < x2) {
        newButtonPressed();
        return 0x2;
      }
    }
    return 0;
  }

    final void touchUp() {
  }

  /**
   * Acts only while a bit is held: moving below y2 adds 0x2 once, and moving back above clears it.
   * x is ignored, and bit 0x1 stays as it was.
   */
  final int getTouchMove(int x, int y, float icon_size, int cur) { 
    if ((cur & 0x3) != 0) {
      if (y > y2) {
        if ((cur & 0x2) == 0) {
          newButtonPressed();
          cur |= 0x2;
        }
      } else
        cur &= ~0x2;
    }
    return cur;
  }

  /**
   * Grid lines sit at one and two thirds of the width and height.
   */
  protected final void onLayout(boolean changed, int left, int top, int right,
                                int bottom) {
    x1 = (right - left) / 3;
    x2 = x1 * 2;
    y1 = (bottom - top) / 3;
    y2 = y1 * 2;
  }
}
