/*
 * Models one hit as four text labels (app, datasource, type, target) plus a datasource type, and
 * orders hits and writes them as JSON. The first constructor replaces null or empty labels with
 * "unknown". The copy constructor builds a grouping key: it keeps only the labels named in an
 * EGroup set, and replaces the rest with "ungrouped" (or null for the datasource type). Because
 * equals and hashCode cover all five fields, two hits that the same grouping reduces to the same
 * labels count as one key. serialize writes the fields as a compact JSON object under short keys.
 */
package com.valbevan.fusionreactor.plugins.metrics.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService.EGroup;

import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class Hit implements Comparable<Hit>, JsonSerializable {

    /**
     * Placeholder for each label a grouping drops, so dropped labels always compare equal.
     */
    public static final String UNGROUPED = "ungrouped";
    private final String app;
    private final String dataSource;
    private final String type;
    private final String target;
    private final EDataSourceType dataSourceType;

    public Hit(String app, String dataSource, String type, String target, EDataSourceType dataSourceType) {
        this.app = valueOrDefault(app, "unknown");
        this.dataSource = valueOrDefault(dataSource, "unknown");
        this.type = valueOrDefault(type, "unknown");
        this.target = valueOrDefault(target, "unknown");
        this.dataSourceType = dataSourceType;
    }

    /**
     * The method is generic, but only Strings get the empty check; for example, both null and ""
     * become def.
     */
    private <T> T valueOrDefault(T value, T def) {
        if (null == value) return def;
        if (value instanceof String) {
            if (((String) value).isEmpty()) return def;
        }
        return value;
    }

    /**
     * Example: with grouping {App, Type}, the hit (shop, db1, select, users, X) becomes (shop,
     * ungrouped, select, ungrouped, null).
     */
    public Hit(Hit hit, EnumSet<EGroup> grouping) {
        app = grouping.contains(EGroup.App) ? hit.app : UNGROUPED;
        dataSource = grouping.contains(EGroup.Datasource) ? hit.dataSource : UNGROUPED;
        type = grouping.contains(EGroup.Type) ? hit.type : UNGROUPED;
        target = grouping.contains(EGroup.Target) ? hit.target : UNGROUPED;
        dataSourceType = grouping.contains(EGroup.DatasourceType) ? hit.dataSourceType : null;
    }

    public EDataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public String getApp() {
        return app;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (!(o instanceof Hit)) return false;

        Hit hit = (Hit) o;
        if (!app.equals(hit.app)) return false;
        if (!dataSource.equals(hit.dataSource)) return false;
        if (!type.equals(hit.type)) return false;
        // The datasource type is checked only when this hit's own type is non-null, and enum
        // equality here is identity.
        if (dataSourceType != null && !dataSourceType.equals(hit.dataSourceType)) return false;
        return target.equals(hit.target);
    }

    @Override public int hashCode() {
        int result = app.hashCode();
        result = 31 * result + dataSource.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + target.hashCode();
        // Uses the enum ordinal rather than the enum's identity-based hashCode, so the hash stays
        // the same across JVM runs.
        result = 31 * result + (dataSourceType != null ? dataSourceType.ordinal() : 0);
        return result;
    }

    public String toDisplay() {
        return type + " on " + target;
    }

    @Override public String toString() {
        return "Hit{" +
                "app='" + app + '\'' +
                ", dataSource='" + dataSource + '\'' +
                ", type='" + type + '\'' +
                ", target='" + target + '\'' +
                ", dataSourceType='" + dataSourceType + '\'' +
                '}';
    }

    /**
     * Orders by app, then datasource type, then datasource; type and target play no part, so hits
     * that differ only there compare as 0.
     */
    @Override public int compareTo(Hit o) {
        int appResult = app.compareTo(o.app);
        // A null dataSourceType on either side compares equal to anything, which skips straight to
        // the datasource comparison.
        int dsTypeResult = dataSourceType == null || o.dataSourceType == null ? 0 : dataSourceType.compareTo(o.dataSourceType);
        if (appResult == 0) {
            if (dsTypeResult == 0) {
                return dataSource.compareTo(o.dataSource);
            } else {
                return dsTypeResult;
            }
        }
        return appResult;
    }

    @Override public void serialize(JsonGenerator jg, SerializerProvider serializerProvider) throws IOException {
        // The LinkedHashMap keeps insertion order, so the JSON fields always come out as a, d, ty,
        // ta, dt.
        Map<String, Object> obj = new LinkedHashMap<String, Object>();
        obj.put("a", app);
        obj.put("d", dataSource);
        obj.put("ty", type);
        obj.put("ta", target);
        // Written as null when dataSourceType is null, as it is for a grouped hit
        // without DatasourceType.
        obj.put("dt", dataSourceType == null ? null : dataSourceType.toString());
        jg.writeObject(obj);
    }

    /**
     * The TypeSerializer is ignored, so no type id is written and the output matches serialize
     * exactly.
     */
    @Override public void serializeWithType(JsonGenerator jsonGenerator, SerializerProvider serializerProvider, TypeSerializer typeSerializer) throws IOException {
        serialize(jsonGenerator, serializerProvider);
    }

}
