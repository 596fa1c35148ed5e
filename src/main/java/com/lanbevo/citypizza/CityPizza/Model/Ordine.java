/*
 * Holds the order's delivery zone, which stays null until an address inside a zone is confirmed.
 */
package com.lanbevo.citypizza.CityPizza.Model;

/** The order being made; the delivery zone of its address sets its price list. */
public class Ordine {
    public Zona zona;
}
