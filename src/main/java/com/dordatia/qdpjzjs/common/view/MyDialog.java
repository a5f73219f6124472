/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.dordatia.qdpjzjs.common.view;

public class MyDialog {
}
