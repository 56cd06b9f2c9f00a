/*
 * Declares an empty class with no fields or methods.
 */
package com.belnovio.asd;

public class NewNewerEQActivityReadMe
{
}
