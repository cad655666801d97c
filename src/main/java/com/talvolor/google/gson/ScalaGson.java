package com.talvolor.google.gson;

import java.lang.reflect.Type;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Gson set up for Scala values: collections are written as JSON arrays of their elements, and an
 * Option as its value, or null when empty.
 */
public class ScalaGson {

	public static GsonBuilder newGsonBuilder() {
		return new GsonBuilder()
				.registerTypeHierarchyAdapter(scala.collection.Iterable.class, new JsonSerializer<scala.collection.Iterable<?>>() {
					@Override
					public JsonElement serialize(scala.collection.Iterable<?> src, Type typeOfSrc,
							JsonSerializationContext context) {
						JsonArray array = new JsonArray();
						scala.collection.Iterator<?> elements = src.iterator();
						while (elements.hasNext()) {
							array.add(context.serialize(elements.next()));
						}
						return array;
					}
				})
				.registerTypeHierarchyAdapter(scala.Option.class, new JsonSerializer<scala.Option<?>>() {
					@Override
					public JsonElement serialize(scala.Option<?> src, Type typeOfSrc, JsonSerializationContext context) {
						return src.isDefined() ? context.serialize(src.get()) : JsonNull.INSTANCE;
					}
				});
	}
}
