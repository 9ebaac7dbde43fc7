/*
 * Holds one mutable height in twips, which stays zero until set.
 */
package com.inet.odt.layout;

public class LayoutElement
{
  private int       heightTwips;

  public int getHeightTwips() {
    return heightTwips;
  }

  public void setHeightTwips( int heightTwips ) {
    this.heightTwips = heightTwips;
  }

}
