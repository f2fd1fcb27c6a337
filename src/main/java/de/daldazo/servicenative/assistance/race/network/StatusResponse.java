/*
 * Status poll reply. Its text state is mapped to the int codes that the service stores in
 * preferences.
 */
package de.daldazo.servicenative.assistance.race.network;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "OutputServicioAsignado", strict = false)
public class StatusResponse {

    public static final int CANCELLED = -1;
    public static final int PENDING = 0;
    public static final int ASSIGNED = 1;

    @Element(name = "Estado")
    public String status;

    @Element(name = "Servicio")
    public String serviceId;

    /**
     * Matching ignores case, so "asignado" gives 1. Any other text, including null, gives
     * CANCELLED (-1).
     */
    public int getIntStatus() {
        return "Asignado".equalsIgnoreCase(status) ? ASSIGNED :
                "Pendiente".equalsIgnoreCase(status) ? PENDING : CANCELLED;
    }
}
