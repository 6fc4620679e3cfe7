package com.aldevex.models;

/**
 * Base type of the objects that API responses are parsed into.
 */
public abstract class ApiModel
{
}
