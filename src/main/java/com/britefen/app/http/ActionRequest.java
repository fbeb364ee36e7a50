/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.britefen.app.http;

public class ActionRequest {
}
