package team.anterra.player.epg;

import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The (language, value) pairs of one EPG field; typeField is the field_type stored in multidata.
 * The pairs are only needed for writing to the database, so they are not serialized.
 */
public class LanguageValues implements Serializable {
    public int typeField;
    /**
     * Transient, so after deserialization this list is null rather than empty.
     */
    public transient ArrayList<Pair<String, String>> values = new ArrayList<>();

    public LanguageValues(int typeField) {
        this.typeField = typeField;
    }
}
