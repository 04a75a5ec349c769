/*
 * Config is an immutable proto2 message that holds nine optional fields: seven nested messages or
 * flags, plus one repeated list of AdapterConfig entries. Its companion ADAPTER converts between
 * this object and the protobuf wire format, and CREATOR reuses that adapter so the message can
 * also travel as an Android Parcelable. Decoding gathers field values into locals and then calls
 * the constructor. Encoding writes fields in tag order, in either direction. Tags that the decoder
 * does not recognise are kept as unknownFields, so they survive equals, hashCode and re-encoding.
 * Redaction clears those unknown bytes.
 */
package io.privonor.wave.api.config.service.v1

import android.os.Parcelable
import com.squareup.wire.AndroidMessage
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

/**
 * A null property means the field was absent on the wire. adapter_configs is a plain constructor
 * parameter rather than a property, because the class body stores a processed version of it.
 */
class Config(
    @field:WireField(
        tag = 1,
        adapter = "io.privonor.wave.api.config.service.v1.TCF#ADAPTER",
        schemaIndex = 0
    )
    val tcf: TCF? = null,
    adapter_configs: List<AdapterConfig> = emptyList(),
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        schemaIndex = 2
    )
    val log_enabled: Boolean? = null,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        schemaIndex = 3
    )
    val cmp_available: Boolean? = null,
    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        schemaIndex = 4
    )
    val ad_prefs_button_visible: Boolean? = null,
    @field:WireField(
        tag = 6,
        adapter = "io.privonor.wave.api.config.service.v1.LogsConfig#ADAPTER",
        schemaIndex = 5
    )
    val logs_config: LogsConfig? = null,
    @field:WireField(
        tag = 7,
        adapter = "io.privonor.wave.api.config.service.v1.LoggingConfig#ADAPTER",
        schemaIndex = 6
    )
    val logging_config: LoggingConfig? = null,
    @field:WireField(
        tag = 8,
        adapter = "io.privonor.wave.api.config.service.v1.AdLoggerConfig#ADAPTER",
        schemaIndex = 7
    )
    val ad_logger_config: AdLoggerConfig? = null,
    @field:WireField(
        tag = 9,
        adapter = "io.privonor.wave.api.config.service.v1.VideoPlayerSettings#ADAPTER",
        schemaIndex = 8
    )
    val video_player_settings: VideoPlayerSettings? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : AndroidMessage<Config, Nothing>(ADAPTER, unknownFields) {
    // The annotation sits on the body property because the constructor parameter is not itself a
    // property; schemaIndex 1 places it between tcf (0) and log_enabled (2) in declaration order.
    @field:WireField(
        tag = 2,
        adapter = "io.privonor.wave.api.config.service.v1.AdapterConfig#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 1
    )
    // The stored list is the result of immutableCopyOf, not the caller's argument. decode and copy
    // both pass their lists through this line.
    val adapter_configs: List<AdapterConfig> = immutableCopyOf("adapter_configs", adapter_configs)

    // unknownFields are compared first, so two messages with identical known fields but different
    // unrecognised bytes are not equal. The list is compared element by element with each
    // AdapterConfig's equals.
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Config) return false
        if (unknownFields != other.unknownFields) return false
        if (tcf != other.tcf) return false
        if (adapter_configs != other.adapter_configs) return false
        if (log_enabled != other.log_enabled) return false
        if (cmp_available != other.cmp_available) return false
        if (ad_prefs_button_visible != other.ad_prefs_button_visible) return false
        if (logs_config != other.logs_config) return false
        if (logging_config != other.logging_config) return false
        if (ad_logger_config != other.ad_logger_config) return false
        if (video_player_settings != other.video_player_settings) return false
        return true
    }

    // The result is cached in the inherited hashCode slot, where 0 means "not computed yet". A
    // hash that happens to come out as 0 is therefore recomputed on every call. Each step computes
    // 37 * running + fieldHash, and a null field adds 0 but still multiplies, so field order
    // affects the result.
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (tcf?.hashCode() ?: 0)
            result = result * 37 + adapter_configs.hashCode()
            result = result * 37 + (log_enabled?.hashCode() ?: 0)
            result = result * 37 + (cmp_available?.hashCode() ?: 0)
            result = result * 37 + (ad_prefs_button_visible?.hashCode() ?: 0)
            result = result * 37 + (logs_config?.hashCode() ?: 0)
            result = result * 37 + (logging_config?.hashCode() ?: 0)
            result = result * 37 + (ad_logger_config?.hashCode() ?: 0)
            result = result * 37 + (video_player_settings?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    // Null fields and an empty list are left out. For example, a Config with only log_enabled =
    // true prints "Config{log_enabled=true}", and an all-default Config prints "Config{}".
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (tcf != null) result += """tcf=$tcf"""
        if (adapter_configs.isNotEmpty()) {
            result += """adapter_configs=$adapter_configs"""
        }
        if (log_enabled != null) result += """log_enabled=$log_enabled"""
        if (cmp_available != null) result += """cmp_available=$cmp_available"""
        if (ad_prefs_button_visible != null) result += """ad_prefs_button_visible=$ad_prefs_button_visible"""
        if (logs_config != null) result += """logs_config=$logs_config"""
        if (logging_config != null) result += """logging_config=$logging_config"""
        if (ad_logger_config != null) result += """ad_logger_config=$ad_logger_config"""
        if (video_player_settings != null) result += """video_player_settings=$video_player_settings"""
        return result.joinToString(prefix = "Config{", separator = ", ", postfix = "}")
    }

    // Every argument defaults to the current value, so copy(log_enabled = false) changes only that
    // flag. The result is built by the constructor, so the list passes through immutableCopyOf
    // again.
    fun copy(
        tcf: TCF? = this.tcf,
        adapter_configs: List<AdapterConfig> = this.adapter_configs,
        log_enabled: Boolean? = this.log_enabled,
        cmp_available: Boolean? = this.cmp_available,
        ad_prefs_button_visible: Boolean? = this.ad_prefs_button_visible,
        logs_config: LogsConfig? = this.logs_config,
        logging_config: LoggingConfig? = this.logging_config,
        ad_logger_config: AdLoggerConfig? = this.ad_logger_config,
        video_player_settings: VideoPlayerSettings? = this.video_player_settings,
        unknownFields: ByteString = this.unknownFields
    ): Config = Config(
        tcf,
        adapter_configs,
        log_enabled,
        cmp_available,
        ad_prefs_button_visible,
        logs_config,
        logging_config,
        ad_logger_config,
        video_player_settings,
        unknownFields
    )

    // Hidden from Kotlin callers; any call throws AssertionError instead of returning a builder,
    // so use copy to derive modified instances.
    @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
    override fun newBuilder(): Nothing = throw AssertionError(
        "Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin"
    )

    companion object {
        // Fixed at 0 for Java serialization of this message class.
        private const val serialVersionUID: Long = 0L

        // The class constructor passes this adapter to AndroidMessage, and CREATOR is built from
        // it, so ADAPTER must be initialised before either is used. The arguments declare a
        // length-delimited proto2 message, its type URL and its source .proto path.
        @JvmField
        val ADAPTER: ProtoAdapter<Config> = object : ProtoAdapter<Config>(
            FieldEncoding.LENGTH_DELIMITED,
            Config::class,
            "type.googleapis.com/config.service.v1.Config",
            Syntax.PROTO_2,
            null,
            "config/service/v1/service.proto"
        ) {
            // The size is the unknown bytes plus each field's tagged size, and an absent field
            // adds nothing. The repeated adapter sizes every AdapterConfig separately with tag 2,
            // so a list of three entries contributes three tagged records. This must agree with
            // what both encode overloads write.
            override fun encodedSize(value: Config): Int {
                var size = value.unknownFields.size
                size += TCF.ADAPTER.encodedSizeWithTag(1, value.tcf)
                size += AdapterConfig.ADAPTER.asRepeated()
                    .encodedSizeWithTag(2, value.adapter_configs)
                size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.log_enabled)
                size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.cmp_available)
                size += ProtoAdapter.BOOL.encodedSizeWithTag(5, value.ad_prefs_button_visible)
                size += LogsConfig.ADAPTER.encodedSizeWithTag(6, value.logs_config)
                size += LoggingConfig.ADAPTER.encodedSizeWithTag(7, value.logging_config)
                size += AdLoggerConfig.ADAPTER.encodedSizeWithTag(8, value.ad_logger_config)
                size += VideoPlayerSettings.ADAPTER.encodedSizeWithTag(9, value.video_player_settings)
                return size
            }

            // Fields are written in ascending tag order, followed by the raw unknown bytes, so
            // re-encoding a decoded message reproduces the bytes that were not recognised.
            override fun encode(writer: ProtoWriter, value: Config) {
                TCF.ADAPTER.encodeWithTag(writer, 1, value.tcf)
                AdapterConfig.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.adapter_configs)
                ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.log_enabled)
                ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.cmp_available)
                ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.ad_prefs_button_visible)
                LogsConfig.ADAPTER.encodeWithTag(writer, 6, value.logs_config)
                LoggingConfig.ADAPTER.encodeWithTag(writer, 7, value.logging_config)
                AdLoggerConfig.ADAPTER.encodeWithTag(writer, 8, value.ad_logger_config)
                VideoPlayerSettings.ADAPTER.encodeWithTag(
                    writer,
                    9,
                    value.video_player_settings
                )
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end backwards, so these calls run in
            // the opposite order to the forward encode. Writing unknownFields first and tag 1 last
            // gives the same byte layout: tag 1 at the front and unknown bytes at the end.
            override fun encode(writer: ReverseProtoWriter, value: Config) {
                writer.writeBytes(value.unknownFields)
                VideoPlayerSettings.ADAPTER.encodeWithTag(
                    writer,
                    9,
                    value.video_player_settings
                )
                AdLoggerConfig.ADAPTER.encodeWithTag(writer, 8, value.ad_logger_config)
                LoggingConfig.ADAPTER.encodeWithTag(writer, 7, value.logging_config)
                LogsConfig.ADAPTER.encodeWithTag(writer, 6, value.logs_config)
                ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.ad_prefs_button_visible)
                ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.cmp_available)
                ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.log_enabled)
                AdapterConfig.ADAPTER.asRepeated()
                    .encodeWithTag(writer, 2, value.adapter_configs)
                TCF.ADAPTER.encodeWithTag(writer, 1, value.tcf)
            }

            // Every local starts as null, or an empty list for tag 2, so a field missing from the
            // input stays null in the result.
            override fun decode(reader: ProtoReader): Config {
                var tcf: TCF? = null
                val adapter_configs = mutableListOf<AdapterConfig>()
                var log_enabled: Boolean? = null
                var cmp_available: Boolean? = null
                var ad_prefs_button_visible: Boolean? = null
                var logs_config: LogsConfig? = null
                var logging_config: LoggingConfig? = null
                var ad_logger_config: AdLoggerConfig? = null
                var video_player_settings: VideoPlayerSettings? = null
                // forEachTag calls the block once per field in the input and returns the bytes of
                // all fields routed to readUnknownField. If tag 1 appears twice, the later TCF
                // replaces the earlier one. Each tag 2 record appends, preserving wire order; for
                // example, tags 2, 5, 2 yield a two-element list.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> tcf = TCF.ADAPTER.decode(reader)
                        2 -> adapter_configs.add(AdapterConfig.ADAPTER.decode(reader))
                        3 -> log_enabled = ProtoAdapter.BOOL.decode(reader)
                        4 -> cmp_available = ProtoAdapter.BOOL.decode(reader)
                        5 -> ad_prefs_button_visible = ProtoAdapter.BOOL.decode(reader)
                        6 -> logs_config = LogsConfig.ADAPTER.decode(reader)
                        7 -> logging_config = LoggingConfig.ADAPTER.decode(reader)
                        8 -> ad_logger_config = AdLoggerConfig.ADAPTER.decode(reader)
                        9 -> video_player_settings = VideoPlayerSettings.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Named arguments guard against the positional order of the constructor
                // parameters. The mutable list collected above reaches the property only through
                // immutableCopyOf.
                return Config(
                    tcf = tcf,
                    adapter_configs = adapter_configs,
                    log_enabled = log_enabled,
                    cmp_available = cmp_available,
                    ad_prefs_button_visible = ad_prefs_button_visible,
                    logs_config = logs_config,
                    logging_config = logging_config,
                    ad_logger_config = ad_logger_config,
                    video_player_settings = video_player_settings,
                    unknownFields = unknownFields
                )
            }

            // Nested messages are redacted recursively, null ones stay null, and list elements are
            // redacted one by one. The three Boolean flags keep their values because copy defaults
            // them to the originals. unknownFields are emptied because their contents cannot be
            // redacted field by field.
            override fun redact(value: Config): Config = value.copy(
                tcf = value.tcf?.let { TCF.ADAPTER.redact(it) },
                adapter_configs = value.adapter_configs.redactElements(AdapterConfig.ADAPTER),
                logs_config = value.logs_config?.let { LogsConfig.ADAPTER.redact(it) },
                logging_config = value.logging_config?.let { LoggingConfig.ADAPTER.redact(it) },
                ad_logger_config = value.ad_logger_config?.let { AdLoggerConfig.ADAPTER.redact(it) },
                video_player_settings = value.video_player_settings?.let {
                    VideoPlayerSettings.ADAPTER.redact(
                        it
                    )
                },
                unknownFields = ByteString.EMPTY
            )
        }

        // The Parcelable creator is derived from ADAPTER, so a Config read back from a Parcel uses
        // the same decode path as one read from the wire.
        @JvmField
        val CREATOR: Parcelable.Creator<Config> = AndroidMessage.newCreator(ADAPTER)
    }
}
