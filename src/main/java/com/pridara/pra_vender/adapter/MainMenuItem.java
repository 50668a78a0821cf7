/*
 * Holds one main menu entry: its title, icon resource, background colour and whether it is active.
 * The three-argument constructor leaves the entry active, and nothing can change the fields after
 * construction.
 */
package com.pridara.pra_vender.adapter;

public class MainMenuItem {
  private String title;
  private int iconResource;
  private int backgroundColor;
  /**
   * Defaults to true; only the four-argument constructor can set it to false.
   */
  private boolean active = true;

  public MainMenuItem(String title, int iconResource, int backgroundColor) {
    this.title = title;
    this.iconResource = iconResource;
    this.backgroundColor = backgroundColor;
  }

  public MainMenuItem(String title, int iconResource, int backgroundColor, boolean active) {
    this.title = title;
    this.iconResource = iconResource;
    this.backgroundColor = backgroundColor;
    this.active = active;
  }

  public String getTitle() {
    return title;
  }

  public int getIconResource() {
    return iconResource;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public boolean isActive() {
    return active;
  }
}
