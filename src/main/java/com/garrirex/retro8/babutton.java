/*
 * Two-button touch strip split into thirds across its width: the left third gives bit 0x2 and the
 * right third gives 0x1. A touch counts as a span of icon_size/2 * middle on each side of x, so a
 * wide touch can reach both.
 */
package com.garrirex.retro8;

import android.content.Context;

final class babutton extends Connector {
  int a_edge;
  int b_edge;
  int middle;

  public babutton(Context context) {
    super(context);
    maskValue = 0x3;
  }

  /**
   * Returns a single bit, checking 0x2 first. For example, width 300 gives b_edge 100, a_edge 200
   * and middle 150; icon_size 0.2 gives a half-span of 15, so x 110 spans 95 to 125 and returns
   * 0x2.
   */
  final int getTouchDown(int x, int y, float icon_size) {
    int icon_middle = (int) (icon_size / 2.0f * middle);
    int right = x + icon_middle;
    int left = x - icon_middle;
    boolean fire1 = left < b_edge;
    boolean fire2 = a_edge < right;
    if (fire1) {
      newButtonPressed();
      return 0x2;
    }
    if (fire2) {
      newButtonPressed();
      return 0x1;
    }
    return 0;
  }

  /**
   * Can hold both bits, and newButtonPressed fires only for a bit that goes from clear to set.
   */
  final int getTouchMove(int x, int y, float icon_size, int cur) {
    int icon_middle = (int) (icon_size / 2.0f * middle);
    boolean fire1 = x - icon_middle < b_edge;
    boolean fire2 = a_edge < x + icon_middle;

    if (fire1) {
      if ((cur & 0x2) == 0)
        newButtonPressed();
      cur |= 0x2;
    } else
      cur &= ~0x2;

    if (fire2) {
      if ((cur & 0x1) == 0)
        newButtonPressed();
      cur |= 0x1;
    } else
      cur &= ~0x1;

    return cur;
  }

  final void touchUp() {
  }

  protected final void onLayout(boolean changed, int left, int top, int right,
                                int bottom) {
    middle = (right - left) / 2;
    b_edge = (right - left) / 3;
    a_edge = b_edge * 2;
  }
}
