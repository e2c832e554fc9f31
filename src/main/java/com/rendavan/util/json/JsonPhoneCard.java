/*
 * Declares an empty class with no fields, methods or declared superclass.
 */
package com.rendavan.util.json;

public class JsonPhoneCard {

}
