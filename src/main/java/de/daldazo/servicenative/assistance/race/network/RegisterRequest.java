/*
 * XML body for the registration call made before a fresh assistance request. It has the same
 * fields as the assistance body, without the position.
 */
package de.daldazo.servicenative.assistance.race.network;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "InputRegistrar")
public class RegisterRequest {

    @Element(name = "Colectivo")
    public String group;

    @Element(name = "Referencia")
    public String vin;

    @Element(name = "TelefonoMovil")
    public String phone;

}
