/*
 * Builds a WebRTC MediaConstraints object from a parsed JSON map by reading the nested
 * constraints.optional and constraints.mandatory maps and turning each entry into a key-value
 * pair.
 */
package miv.mobicamcloud.webrtc2;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

import org.webrtc.MediaConstraints;

import miv.mobicamcloud.core.Values;

public class MediaConstraintsFactory {
    public static MediaConstraints createConstraints(LinkedTreeMap<String, Object> params) {
        MediaConstraints constraints = new MediaConstraints();
        // A null map, a missing constraints key or a missing optional or mandatory map gives empty
        // constraints rather than an error; a value that is not a map fails the cast.
        if (params != null && params.containsKey("constraints")) {
            LinkedTreeMap<String, Object> constParams = (LinkedTreeMap) params.get("constraints");
            if (constParams != null) {
                LinkedTreeMap<String, Object> optionals = (LinkedTreeMap) constParams.get("optional");
                if (optionals != null) {
                    for (Map.Entry<String, Object> optional : optionals.entrySet()) {
                        // Values go through Values.asString because the parsed JSON may hold
                        // booleans or numbers, while each KeyValuePair here is built with a string
                        // value.
                        constraints.optional.add(new MediaConstraints.KeyValuePair(optional.getKey(), Values.asString(optional.getValue())));
                    }
                }
                LinkedTreeMap<String, Object> mandatories = (LinkedTreeMap) constParams.get("mandatory");
                if (mandatories != null) {
                    for (Map.Entry<String, Object> mandatory : mandatories.entrySet()) {
                        constraints.mandatory.add(new MediaConstraints.KeyValuePair(mandatory.getKey(), Values.asString(mandatory.getValue())));
                    }
                }
            }
        }
        return constraints;
    }
}
