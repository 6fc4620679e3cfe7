package com.aldevex.models;

/**
 * The subscription state of an MLS agent account, given as the status of its login response.
 */
public class AgentSubscription extends ResponseStatus
{
}
