/*
 * Declares a table border type that holds no state and defines no behavior.
 */
package com.inet.odt.view.table;

public class TableViewBorders {

}
