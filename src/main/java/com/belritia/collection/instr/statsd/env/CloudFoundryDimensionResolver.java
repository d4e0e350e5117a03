package com.belritia.collection.instr.statsd.env;

import com.belritia.collection.instr.Dimension;

import java.util.Set;

/**
 * Uses the environment variables
 * {@code CF_INSTANCE_GUID}, {@code CF_INSTANCE_INDEX},
 * {@code CF_INSTANCE_INTERNAL_IP}, {@code CF_INSTANCE_IP}, and {@code
 * VCAP_APPLICATION} to generate the dimensions.
 * <p>
 * These are described in detail in the Cloud Foundry documentation.
 */
final class CloudFoundryDimensionResolver extends AbstractDimensionResolver {

  static final String VCAP_APPLICATION = "VCAP_APPLICATION";
  static final String CF_INSTANCE_GUID = "CF_INSTANCE_GUID";
  static final String CF_INSTANCE_INDEX = "CF_INSTANCE_INDEX";
  static final String CF_INSTANCE_INTERNAL_IP = "CF_INSTANCE_INTERNAL_IP";
  static final String CF_INSTANCE_IP = "CF_INSTANCE_IP";

  private static final String SPACE_NAME = "space_name";
  private static final String APP_NAME = "application_name";

  CloudFoundryDimensionResolver(EnvironmentVariableResolver variableResolver) {
    super(variableResolver);
  }

  @Override
  public Set<Dimension> resolve() {
    // Start from the dimensions the parent resolver supplies and add the Cloud Foundry ones to the
    // same set.
    Set<Dimension> set = super.resolve();
    addDimension(set, CF_INSTANCE_GUID);
    addDimension(set, CF_INSTANCE_INDEX);
    addDimension(set, CF_INSTANCE_INTERNAL_IP);
    addDimension(set, CF_INSTANCE_IP);
    final String json = getVariableResolver().getenv(VCAP_APPLICATION);
    // An unset or blank VCAP_APPLICATION adds no application or space name, but the instance
    // variables above are still added.
    if (json != null && !json.trim().isEmpty()) {
      addDimension(set, json, APP_NAME);
      addDimension(set, json, SPACE_NAME);
    }
    return set;
  }

  private static void addDimension(final Set<Dimension> set, final String json, final String prop) {
    final String val = readJsonProperty(json, prop);
    if (val != null && !val.trim().isEmpty()) {
      set.add(Dimension.of(prop, val));
    }
  }

  /**
   * This scans text rather than parsing JSON: it takes the first occurrence of the quoted key and
   * reads up to the next unescaped quote. For {"application_name": "shop"} it returns shop, and it
   * returns null only if the key is absent.
   */
  private static String readJsonProperty(final String json, final String prop) {
    final String key = "\"" + prop + "\"";
    final int idx = json.indexOf(key);
    if (idx == -1) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    int len = json.length();
    int i = idx + key.length();
    // Skip over whitespace, colons and the opening quote between the key and the value
    for (char c; i < len && (Character.isWhitespace(c = json.charAt(i)) || c == ':' || c == '\"'); i++);
    for (; i < len; i++) {
      char c = json.charAt(i);
      if (c == '\"') {
        if (json.charAt(i - 1) != '\\') {
          break;
        } else {
          // Transform \" => " before adding the quote char
          builder.setLength(builder.length() - 1);
        }
      }
      builder.append(c);
    }
    return builder.toString();
  }

}
