/*
 * Registration reply. The service treats error 0 as success and error 2 as its outdated case.
 */
package de.daldazo.servicenative.assistance.race.network;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "OutputRegistrar", strict = false)
public class RegisterResponse {

    @Element
    Integer error;

    @Element(name = "textoAviso")
    String message;

}
