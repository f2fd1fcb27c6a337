/*
 * Tracking reply. RaceTransmissionService reads only status, comparing it with COMPLETED to decide
 * whether a stored assignment is over.
 */
package de.daldazo.servicenative.assistance.race.network;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "OutputPosicionarAsistencia", strict = false)
public class TrackingResponse {

    public static final int PENDING = 0;
    public static final int TRACKING_AVAILABLE = 1;
    public static final int COMPLETED = 2;

    @Element(name = "disponible")
    public int status;

    /**
     * These elements are optional; when one is absent, its primitive field keeps the default 0.
     */
    @Element(name = "Latitud", required = false)
    public double truckLatitude;

    @Element(name = "Longitud", required = false)
    public double truckLongitude;

    @Element(name = "TiempoEstimado", required = false)
    public long eta;
}
