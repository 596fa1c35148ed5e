package com.lanbevo.citypizza.CityPizza.Model;

/** An extra that can be added to a product (Custom.getDataExtra gives none in this flavour). */
public class Extra {
}
