package com.sybedor;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/** Gson type of mercedes/chassis.json. */
public final class ChassisMapType extends TypeToken<Map<String, Map<String, String>>> {
}
