/*
 * An empty public class that declares no fields, methods or constructors.
 */
package com.elvilia.gunrider;

public class OperatorBilling
{
}
