/*
 * Declares an empty public class with no fields or methods.
 */
package com.caldalia;

public class ToDo {
}
