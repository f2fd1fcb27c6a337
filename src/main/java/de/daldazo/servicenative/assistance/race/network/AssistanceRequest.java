/*
 * XML body for the assistance call. Simple XML writes each annotated field as a child element of
 * the root, so each field value becomes that element's text.
 */
package de.daldazo.servicenative.assistance.race.network;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "InputSolicitarAsistencia")
public class AssistanceRequest {

    @Element(name = "Colectivo")
    public String group;

    @Element(name = "Referencia")
    public String vin;

    @Element(name = "Latitud")
    public Float latitude;

    @Element(name = "Longitud")
    public Float longitude;

    @Element(name = "TelefonoMovil")
    public String phone;

}
