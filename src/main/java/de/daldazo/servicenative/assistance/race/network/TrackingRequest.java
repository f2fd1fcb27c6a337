/*
 * Body of the tracking call, carrying only the stored service id.
 */
package de.daldazo.servicenative.assistance.race.network;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "InputPosicionarAsistencia")
public class TrackingRequest {

    @Element(name = "Servicio")
    public String serviceId;
}
