/*
 * Reads and writes FullscreenAd.InstallPrompt as a JSON object with three required string fields:
 * adId, url and params. fromJson matches each name by its index in a fixed options table, rejects
 * explicit nulls immediately and skips unknown keys. After the object closes, it throws if any
 * field was absent. toJson always writes all three fields in the same fixed order.
 */
package io.privonor.wave.dsp.domain.fullscreen

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonReader
import io.privonor.wave.JsonUtils
import com.squareup.moshi.JsonWriter

class FullscreenAd_InstallPromptJsonAdapter(moshi: Moshi) : JsonAdapter<FullscreenAd.InstallPrompt>() {
  /**
   * The index order here sets the when branches below: 0 is adId, 1 is url and 2 is params.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("adId", "url", "params")
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet<Annotation>(), "adId")

  public override fun fromJson(reader: JsonReader): FullscreenAd.InstallPrompt {
    reader.beginObject()
    var adId: String? = null
    var url: String? = null
    var params: String? = null
    // A duplicate key overwrites the earlier value, so the last occurrence wins.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          adId = stringAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("adId", "adId", reader)
        }
        1 -> {
          url = stringAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("url", "url", reader)
        }
        2 -> {
          params = stringAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("params", "params", reader)
        }
        -1 -> {
          // Unmatched names yield -1, and both the name and its value must be consumed to keep the
          // reader aligned on the next key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Missing-field checks run only after the object is closed, and they are evaluated in adId,
    // url, params order, so the exception names the first absent field in that order.
    reader.endObject()
    return FullscreenAd.InstallPrompt(
        adId = adId ?: throw JsonUtils.missingProperty("adId", "adId", reader),
        url = url ?: throw JsonUtils.missingProperty("url", "url", reader),
        params = params ?: throw JsonUtils.missingProperty("params", "params", reader)
    )
  }

  public override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("FullscreenAd.InstallPrompt").append(')')
  }

  public override fun toJson(writer: JsonWriter, value_: FullscreenAd.InstallPrompt?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Each field is written unconditionally, because the model holds non-null strings for all
    // three.
    writer.beginObject()
    writer.name("adId")
    stringAdapter.toJson(writer, value_.adId)
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.name("params")
    stringAdapter.toJson(writer, value_.params)
    writer.endObject()
  }
}
