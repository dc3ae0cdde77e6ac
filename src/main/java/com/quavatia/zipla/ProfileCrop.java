/*
 * Declares ProfileCrop, a class with no members.
 */
package com.quavatia.zipla;

public class ProfileCrop
{
}
