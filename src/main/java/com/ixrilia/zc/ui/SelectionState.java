/*
 * Type-1 UI state offering labelled choices, each of which getItem maps to a state.
 */
package com.ixrilia.zc.ui;

public abstract class SelectionState extends UiState
{
  public String[] labels;
  public UiState choice;

  SelectionState(UiManager manager)
  {
    super(1, manager);
  }

  public abstract UiState getItem(int index);
}
