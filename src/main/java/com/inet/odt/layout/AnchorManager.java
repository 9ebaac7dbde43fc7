/*
 * Declares an empty public class in the layout package, with no members.
 */
package com.inet.odt.layout;

public class AnchorManager
{

}
