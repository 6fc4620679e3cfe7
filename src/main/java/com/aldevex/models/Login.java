/*
 * Holds the result of a login, with every value fixed by the constructor and only read afterwards.
 * The favorites list is stored and returned as the same object, so a change made to it by the
 * caller or by a reader shows in every later getFavorites call.
 */
package com.aldevex.models;

import java.util.List;

public class Login extends ApiModel
{
    private String status;
    /**
     * Kept apart from firstName and lastName; nothing here builds one from the others.
     */
    private String name;
    private String firstName;
    private String lastName;
    private boolean vowRegistered;
    private String agentId;
    private List<String> favorites;

    public Login(String status, String name, String firstName, String lastName, boolean vowRegistered,
            String agentId, List<String> favorites)
    {
        this.status = status;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.vowRegistered = vowRegistered;
        this.agentId = agentId;
        this.favorites = favorites;
    }

    public String getStatus()
    {
        return status;
    }

    public String getName()
    {
        return name;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public boolean isVowRegistered()
    {
        return vowRegistered;
    }

    public String getAgentId()
    {
        return agentId;
    }

    public List<String> getFavorites()
    {
        return favorites;
    }
}
