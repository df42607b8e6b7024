package com.sybedor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/** Gson type of a mercedes/years/<year>/<chassis>.json ECU list. */
public final class EcuListType extends TypeToken<List<ArrayList<String>>> {
}
