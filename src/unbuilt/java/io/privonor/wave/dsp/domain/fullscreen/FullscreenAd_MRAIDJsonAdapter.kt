/*
 * Converts a full-screen MRAID ad between JSON and `FullscreenAd.MRAID` using Moshi. The
 * constructor asks the given `Moshi` for one adapter per field type, and both directions reuse
 * them. `fromJson` reads keys in any order, matching each against `options` by index and keeping
 * the value in a local nullable. After the object is closed it builds the ad, throwing for any
 * required field that never appeared, and then sets `trackingInfo` on the new instance. `toJson`
 * writes the same keys in the same order as `options`, so its output can be read back by
 * `fromJson`.
 */
package io.privonor.wave.dsp.domain.fullscreen

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonReader
import io.privonor.wave.JsonUtils
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types
import io.privonor.wave.ad.AdType
import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.dsp.domain.AdResponseExtraValue
import io.privonor.wave.dsp.domain.Auction
import io.privonor.wave.dsp.domain.Campaign
import io.privonor.wave.dsp.domain.Experiment
import io.privonor.wave.dsp.domain.TestUser

/**
 * Every adapter is looked up once, when this adapter is created. Moshi throws if it cannot supply
 * one, so a missing adapter shows up at construction rather than during a parse.
 */
class FullscreenAd_MRAIDJsonAdapter(moshi: Moshi) : JsonAdapter<FullscreenAd.MRAID>() {
  /**
   * Each name's position is its index in the `when` in `fromJson` (0..18). Reordering or inserting
   * a name breaks that mapping. `"trackingInfo"` is not a constructor argument and is applied
   * after construction.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "placementId",
      "bidderName", "auction", "experiment", "experiments", "campaign", "testUser", "isPrivonor",
      "responseExtras", "privonorViewUrl", "privonorClickUrl", "impressionTrackers", "payloadIdentifier",
      "isOmEnabled", "uiOptions", "installPrompt", "trackingInfo")
  /**
   * Shared by `id`, `placementId`, `bidderName` and `payloadIdentifier`. Each call site rejects
   * null itself.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet<Annotation>(), "id")
  /**
   * The `AdType` read here becomes the ad's `type`, which is where `FullscreenAd` gets
   * `isVideoRewarded`. It is separate from `viewType`, which the `MRAID` constructor always fixes.
   */
  private val typeAdapter: JsonAdapter<AdType> =
      moshi.adapter(AdType::class.java, emptySet<Annotation>(), "type")
  private val auctionAdapter: JsonAdapter<Auction> =
      moshi.adapter(Auction::class.java, emptySet<Annotation>(), "auction")
  private val experimentAdapter: JsonAdapter<Experiment> =
      moshi.adapter(Experiment::class.java, emptySet<Annotation>(), "experiment")
  /**
   * The list type is built with `Types.newParameterizedType` so that Moshi knows the element type
   * is `Experiment`. A raw `List::class.java` would lose that.
   */
  private val experimentsAdapter: JsonAdapter<List<Experiment>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Experiment::class.java), emptySet(),
      "experiments")
  private val campaignAdapter: JsonAdapter<Campaign> =
      moshi.adapter(Campaign::class.java, emptySet<Annotation>(), "campaign")
  private val testUserAdapter: JsonAdapter<TestUser> =
      moshi.adapter(TestUser::class.java, emptySet<Annotation>(), "testUser")
  /**
   * One primitive `Boolean` adapter serves both `isPrivonor` and `isOmEnabled`.
   */
  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet<Annotation>(), "isPrivonor")
  /**
   * Built in the same way as the list type, so keys decode as `String` and values go through the
   * `AdResponseExtraValue` adapter.
   */
  private val responseExtrasAdapter: JsonAdapter<Map<String, AdResponseExtraValue>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      AdResponseExtraValue::class.java), emptySet(), "responseExtras")
  /**
   * Also used for `privonorClickUrl`. Both URLs accept null.
   */
  private val viewUrlAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet<Annotation>(), "privonorViewUrl")
  /**
   * A required list: an explicit null throws at index 13, but an empty array `[]` is accepted.
   */
  private val impressionTrackersAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "impressionTrackers")
  private val uiOptionsAdapter: JsonAdapter<UIOptions> =
      moshi.adapter(UIOptions::class.java, emptySet<Annotation>(), "uiOptions")
  private val installPromptAdapter: JsonAdapter<FullscreenAd.InstallPrompt> =
      moshi.adapter(FullscreenAd.InstallPrompt::class.java, emptySet<Annotation>(), "installPrompt")
  /**
   * Serves the one property that is assigned after the constructor runs, not passed into it.
   */
  private val trackingInfoAdapter: JsonAdapter<TrackingInfo> =
      moshi.adapter(TrackingInfo::class.java, emptySet<Annotation>(), "trackingInfo")

  /**
   * `experiments`, `responseExtras`, both privonor URLs, `uiOptions` and `installPrompt` may be
   * absent or null. Every other field must be present and non-null. If a key repeats, the last
   * value wins.
   */
  public override fun fromJson(reader: JsonReader): FullscreenAd.MRAID {
    // The reader must be at the start of a JSON object. Any other token makes the reader throw
    // before any field is read.
    reader.beginObject()
    // Each local starts as null. For a required field, null means the key has not been seen yet.
    // For an optional field, a missing key and an explicit null end up the same.
    var id: String? = null
    var type: AdType? = null
    var placementId: String? = null
    var bidderName: String? = null
    var auction: Auction? = null
    var experiment: Experiment? = null
    var experiments: List<Experiment>? = null
    var campaign: Campaign? = null
    var testUser: TestUser? = null
    var isPrivonor: Boolean? = null
    var responseExtras: Map<String, AdResponseExtraValue>? = null
    var privonorViewUrl: String? = null
    var privonorClickUrl: String? = null
    var impressionTrackers: List<String>? = null
    var payloadIdentifier: String? = null
    var isOmEnabled: Boolean? = null
    var uiOptions: UIOptions? = null
    var installPrompt: FullscreenAd.InstallPrompt? = null
    var trackingInfo: TrackingInfo? = null
    // Loops until the reader reaches the end of the current object. Nested objects are consumed by
    // the field adapters.
    while (reader.hasNext()) {
      // `selectName` returns the position of the key in `options`, or -1 when the key is not
      // listed there.
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("id", "id", reader)
        }
        1 -> {
          type = typeAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("type", "type", reader)
        }
        2 -> {
          placementId = stringAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("placementId", "placementId", reader)
        }
        3 -> {
          bidderName = stringAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("bidderName", "bidderName", reader)
        }
        4 -> {
          auction = auctionAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("auction", "auction", reader)
        }
        5 -> {
          experiment = experimentAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("experiment", "experiment", reader)
        }
        // Null is accepted here and passed through unchanged.
        6 -> experiments = experimentsAdapter.fromJson(reader)
        7 -> {
          campaign = campaignAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("campaign", "campaign", reader)
        }
        8 -> {
          testUser = testUserAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("testUser", "testUser", reader)
        }
        9 -> {
          isPrivonor = booleanAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("isPrivonor", "isPrivonor", reader)
        }
        // Optional: a missing key or a null leaves `responseExtras` as null.
        10 -> responseExtras = responseExtrasAdapter.fromJson(reader)
        // Indices 11 and 12 share `viewUrlAdapter`. Only the index decides which URL gets the
        // value, so swapping them would swap view and click URLs.
        11 -> privonorViewUrl = viewUrlAdapter.fromJson(reader)
        12 -> privonorClickUrl = viewUrlAdapter.fromJson(reader)
        // For example, `"impressionTrackers": []` gives an empty list. `"impressionTrackers":
        // null` throws `unexpectedNull` right away.
        13 -> {
          impressionTrackers = impressionTrackersAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("impressionTrackers", "impressionTrackers", reader)
        }
        14 -> {
          payloadIdentifier = stringAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("payloadIdentifier", "payloadIdentifier", reader)
        }
        15 -> {
          isOmEnabled = booleanAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("isOmEnabled", "isOmEnabled", reader)
        }
        // Optional, like `installPrompt` below. A null from the adapter is stored as-is.
        16 -> uiOptions = uiOptionsAdapter.fromJson(reader)
        17 -> installPrompt = installPromptAdapter.fromJson(reader)
        // An explicit null throws, but a missing `trackingInfo` is allowed because it is never
        // checked at construction.
        18 -> {
          // `trackingInfo` is the last name in `options`, so its index is 18.
          trackingInfo = trackingInfoAdapter.fromJson(reader)
              ?: throw JsonUtils.unexpectedNull("trackingInfo", "trackingInfo", reader)
        }
        -1 -> {
          // A `viewType` key lands here like any other unknown key, because it is not in
          // `options`. Its value is skipped whole, even when it is a nested object or array.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // The object is closed first, so a missing property is reported only after every key has been
    // consumed.
    reader.endObject()
    // No `viewType` is read here; the `MRAID` constructor always fixes it to `ViewType.MRAID`.
    return FullscreenAd.MRAID(
        id = id ?: throw JsonUtils.missingProperty("id", "id", reader),
        type = type ?: throw JsonUtils.missingProperty("type", "type", reader),
        placementId = placementId ?: throw JsonUtils.missingProperty("placementId", "placementId", reader),
        bidderName = bidderName ?: throw JsonUtils.missingProperty("bidderName", "bidderName", reader),
        auction = auction ?: throw JsonUtils.missingProperty("auction", "auction", reader),
        experiment = experiment ?: throw JsonUtils.missingProperty("experiment", "experiment", reader),
        experiments = experiments,
        campaign = campaign ?: throw JsonUtils.missingProperty("campaign", "campaign", reader),
        testUser = testUser ?: throw JsonUtils.missingProperty("testUser", "testUser", reader),
        isPrivonor = isPrivonor ?: throw JsonUtils.missingProperty("isPrivonor", "isPrivonor", reader),
        responseExtras = responseExtras,
        privonorViewUrl = privonorViewUrl,
        privonorClickUrl = privonorClickUrl,
        impressionTrackers = impressionTrackers ?: throw JsonUtils.missingProperty("impressionTrackers",
            "impressionTrackers", reader),
        payloadIdentifier = payloadIdentifier ?: throw JsonUtils.missingProperty("payloadIdentifier",
            "payloadIdentifier", reader),
        isOmEnabled = isOmEnabled ?: throw JsonUtils.missingProperty("isOmEnabled", "isOmEnabled", reader),
        uiOptions = uiOptions,
        installPrompt = installPrompt
    ).apply {
      // With no `trackingInfo` in the JSON, the value the instance already holds is kept instead
      // of being replaced.
      this.trackingInfo = trackingInfo ?: this.trackingInfo
    }
  }

  /**
   * The capacity of 40 is exactly the length of the result: "GeneratedJsonAdapter(" has 21
   * characters, "FullscreenAd.MRAID" has 18, and ")" has 1.
   */
  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("FullscreenAd.MRAID").append(')')
  }

  /**
   * Writes one JSON object whose key order follows the indices used in `fromJson`.
   */
  public override fun toJson(writer: JsonWriter, value_: FullscreenAd.MRAID?) {
    // A null ad cannot be written. Callers wrap the adapter in `nullSafe()`.
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every constructor field is written, plus `trackingInfo`. `viewType` is not written by this
    // adapter.
    writer.beginObject()
    // The key strings must match the names in `options` exactly. Otherwise a written ad would read
    // back with those keys skipped as unknown.
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("type")
    typeAdapter.toJson(writer, value_.type)
    writer.name("placementId")
    stringAdapter.toJson(writer, value_.placementId)
    writer.name("bidderName")
    stringAdapter.toJson(writer, value_.bidderName)
    writer.name("auction")
    auctionAdapter.toJson(writer, value_.auction)
    writer.name("experiment")
    experimentAdapter.toJson(writer, value_.experiment)
    writer.name("experiments")
    // `experiments` may be null. The null goes to the list adapter instead of the key being left
    // out.
    experimentsAdapter.toJson(writer, value_.experiments)
    writer.name("campaign")
    campaignAdapter.toJson(writer, value_.campaign)
    writer.name("testUser")
    testUserAdapter.toJson(writer, value_.testUser)
    writer.name("isPrivonor")
    booleanAdapter.toJson(writer, value_.isPrivonor)
    writer.name("responseExtras")
    // `responseExtras` and the two URLs that follow are the nullable constructor fields. Each is
    // passed to its adapter unchanged.
    responseExtrasAdapter.toJson(writer, value_.responseExtras)
    writer.name("privonorViewUrl")
    viewUrlAdapter.toJson(writer, value_.privonorViewUrl)
    writer.name("privonorClickUrl")
    viewUrlAdapter.toJson(writer, value_.privonorClickUrl)
    writer.name("impressionTrackers")
    // Written even when the list is empty, as the required array `fromJson` expects.
    impressionTrackersAdapter.toJson(writer, value_.impressionTrackers)
    writer.name("payloadIdentifier")
    stringAdapter.toJson(writer, value_.payloadIdentifier)
    writer.name("isOmEnabled")
    booleanAdapter.toJson(writer, value_.isOmEnabled)
    writer.name("uiOptions")
    uiOptionsAdapter.toJson(writer, value_.uiOptions)
    writer.name("installPrompt")
    installPromptAdapter.toJson(writer, value_.installPrompt)
    // Written last, matching its last place in `options` and the fact that it is set after
    // construction when reading.
    writer.name("trackingInfo")
    trackingInfoAdapter.toJson(writer, value_.trackingInfo)
    // Closes the object opened by `beginObject`. Calls to the writer must stay balanced.
    writer.endObject()
  }
}
