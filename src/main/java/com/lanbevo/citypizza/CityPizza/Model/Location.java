/*
 * Plain holder of a location's id and name; both stay null until they are assigned.
 */
package com.lanbevo.citypizza.CityPizza.Model;

/** A location of the group, as the ordering service names it. */
public class Location {
    public String id;
    public String name;
}
