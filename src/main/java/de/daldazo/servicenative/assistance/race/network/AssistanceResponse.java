/*
 * Reply to the assistance call. Because strict = false, the reader skips any elements not mapped
 * here.
 */
package de.daldazo.servicenative.assistance.race.network;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "OutputSolicitarAsistencia", strict = false)
public class AssistanceResponse {

    @Element
    Integer error;

    @Element(name = "textoAviso")
    String message;

}
