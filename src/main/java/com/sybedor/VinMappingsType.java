package com.sybedor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/** Gson type of ms_vin_mappings.json. */
public final class VinMappingsType extends TypeToken<HashMap<String, ArrayList<String>>> {
}
