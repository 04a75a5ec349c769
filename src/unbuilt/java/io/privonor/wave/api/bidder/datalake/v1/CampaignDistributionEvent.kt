/*
 * Represents one campaign distribution event as a proto2 message with six required parts
 * (timestamp, bid, campaign, factors, auction and id), an optional experiment, and any
 * unrecognised wire bytes. Callers build it with the constructor or derive variants through copy,
 * because the builder is hidden. The companion ADAPTER does all binary work: it sizes, writes,
 * reads and redacts instances by delegating each part to that part's own adapter. CREATOR reuses
 * ADAPTER, so parcelling an instance on Android goes through the same encoding. equals, hashCode
 * and toString all cover the same seven fields, and equals and hashCode also cover the unknown
 * bytes.
 */
package io.privonor.wave.api.bidder.datalake.v1

import android.os.Parcelable
import com.squareup.wire.AndroidMessage
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.missingRequiredFields
import com.squareup.wire.internal.sanitize
import io.privonor.wave.api.shared.experiment.v1.Experiment
import io.privonor.wave.api.shared.timestamp.v1.Timestamp
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * The unknownFields argument holds tags that decode did not recognise, so re-encoding a message
 * read from a newer schema keeps them.
 */
public class CampaignDistributionEvent(
  timestamp: Timestamp,
  bid: BidRequestInfo,
  campaign: Campaign,
  factors: Factors,
  auction: Auction,
  id: String,
  experiment: Experiment? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : AndroidMessage<CampaignDistributionEvent, Nothing>(ADAPTER, unknownFields) {
  /**
   * Tags 1 to 7 are the wire identity of each field; renumbering one makes bytes written before
   * the change decode into the wrong field or fail.
   */
  @field:WireField(
    tag = 1,
    adapter = "io.privonor.wave.api.shared.timestamp.v1.Timestamp#ADAPTER",
    label = WireField.Label.REQUIRED,
  )
  public val timestamp: Timestamp = timestamp

  @field:WireField(
    tag = 2,
    adapter = "io.privonor.wave.api.bidder.datalake.v1.BidRequestInfo#ADAPTER",
    label = WireField.Label.REQUIRED,
  )
  public val bid: BidRequestInfo = bid

  @field:WireField(
    tag = 3,
    adapter = "io.privonor.wave.api.bidder.datalake.v1.Campaign#ADAPTER",
    label = WireField.Label.REQUIRED,
  )
  public val campaign: Campaign = campaign

  @field:WireField(
    tag = 4,
    adapter = "io.privonor.wave.api.bidder.datalake.v1.Factors#ADAPTER",
    label = WireField.Label.REQUIRED,
  )
  public val factors: Factors = factors

  @field:WireField(
    tag = 5,
    adapter = "io.privonor.wave.api.bidder.datalake.v1.Auction#ADAPTER",
    label = WireField.Label.REQUIRED,
  )
  public val auction: Auction = auction

  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REQUIRED,
  )
  public val id: String = id

  /**
   * The only field without a REQUIRED label: null is allowed here, and encode then writes nothing
   * for tag 7.
   */
  @field:WireField(
    tag = 7,
    adapter = "io.privonor.wave.api.shared.experiment.v1.Experiment#ADAPTER",
  )
  public val experiment: Experiment? = experiment

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws; use copy to change fields.
   */
  public override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CampaignDistributionEvent) return false
    // Unknown bytes count toward equality, so two events with equal fields but different extra
    // tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (timestamp != other.timestamp) return false
    if (bid != other.bid) return false
    if (campaign != other.campaign) return false
    if (factors != other.factors) return false
    if (auction != other.auction) return false
    if (id != other.id) return false
    if (experiment != other.experiment) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, with 0 meaning not yet computed. A
   * message whose hash really is 0 is recomputed on every call, which is still correct because all
   * fields are vals.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp.hashCode()
      result = result * 37 + bid.hashCode()
      result = result * 37 + campaign.hashCode()
      result = result * 37 + factors.hashCode()
      result = result * 37 + auction.hashCode()
      result = result * 37 + id.hashCode()
      // A null experiment contributes 0, so it hashes the same as a present experiment whose own
      // hash is 0.
      result = result * 37 + (experiment?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """timestamp=$timestamp"""
    result += """bid=$bid"""
    result += """campaign=$campaign"""
    result += """factors=$factors"""
    result += """auction=$auction"""
    // id is the only raw string field, so it alone goes through sanitize before being joined with
    // ", " separators.
    result += """id=${sanitize(id)}"""
    // Absent experiment is left out entirely rather than printed as null.
    if (experiment != null) result += """experiment=$experiment"""
    return result.joinToString(prefix = "CampaignDistributionEvent{", separator = ", ", postfix =
        "}")
  }

  public fun copy(
    timestamp: Timestamp = this.timestamp,
    bid: BidRequestInfo = this.bid,
    campaign: Campaign = this.campaign,
    factors: Factors = this.factors,
    auction: Auction = this.auction,
    id: String = this.id,
    experiment: Experiment? = this.experiment,
    unknownFields: ByteString = this.unknownFields,
  ): CampaignDistributionEvent = CampaignDistributionEvent(timestamp, bid, campaign, factors,
      auction, id, experiment, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<CampaignDistributionEvent> = object :
        ProtoAdapter<CampaignDistributionEvent>(
      FieldEncoding.LENGTH_DELIMITED, 
      CampaignDistributionEvent::class, 
      "type.googleapis.com/bidder.datalake.v1.CampaignDistributionEvent", 
      Syntax.PROTO_2, 
      null
    ) {
      // encodedSizeWithTag returns 0 for a null experiment, matching encode, which writes nothing
      // for it.
      public override fun encodedSize(`value`: CampaignDistributionEvent): Int {
        var size = value.unknownFields.size
        size += Timestamp.ADAPTER.encodedSizeWithTag(1, value.timestamp)
        size += BidRequestInfo.ADAPTER.encodedSizeWithTag(2, value.bid)
        size += Campaign.ADAPTER.encodedSizeWithTag(3, value.campaign)
        size += Factors.ADAPTER.encodedSizeWithTag(4, value.factors)
        size += Auction.ADAPTER.encodedSizeWithTag(5, value.auction)
        size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.id)
        size += Experiment.ADAPTER.encodedSizeWithTag(7, value.experiment)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: CampaignDistributionEvent): Unit {
        Timestamp.ADAPTER.encodeWithTag(writer, 1, value.timestamp)
        BidRequestInfo.ADAPTER.encodeWithTag(writer, 2, value.bid)
        Campaign.ADAPTER.encodeWithTag(writer, 3, value.campaign)
        Factors.ADAPTER.encodeWithTag(writer, 4, value.factors)
        Auction.ADAPTER.encodeWithTag(writer, 5, value.auction)
        ProtoAdapter.STRING.encodeWithTag(writer, 6, value.id)
        Experiment.ADAPTER.encodeWithTag(writer, 7, value.experiment)
        // Unknown bytes go last, after the known tags, and are written as they were read.
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): CampaignDistributionEvent {
        var timestamp: Timestamp? = null
        var bid: BidRequestInfo? = null
        var campaign: Campaign? = null
        var factors: Factors? = null
        var auction: Auction? = null
        var id: String? = null
        var experiment: Experiment? = null
        // forEachTag reads until the message ends and returns the skipped unknown tags as the
        // ByteString passed to the constructor. If a tag repeats, the later value replaces the
        // earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> timestamp = Timestamp.ADAPTER.decode(reader)
            2 -> bid = BidRequestInfo.ADAPTER.decode(reader)
            3 -> campaign = Campaign.ADAPTER.decode(reader)
            4 -> factors = Factors.ADAPTER.decode(reader)
            5 -> auction = Auction.ADAPTER.decode(reader)
            6 -> id = ProtoAdapter.STRING.decode(reader)
            7 -> experiment = Experiment.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Any required field that never appeared makes decode throw. For example, bytes that carry
        // tags 1 to 5 but no tag 6 fail on id even though every other field is present.
        return CampaignDistributionEvent(
          timestamp = timestamp ?: throw missingRequiredFields(timestamp, "timestamp"),
          bid = bid ?: throw missingRequiredFields(bid, "bid"),
          campaign = campaign ?: throw missingRequiredFields(campaign, "campaign"),
          factors = factors ?: throw missingRequiredFields(factors, "factors"),
          auction = auction ?: throw missingRequiredFields(auction, "auction"),
          id = id ?: throw missingRequiredFields(id, "id"),
          experiment = experiment,
          unknownFields = unknownFields
        )
      }

      // Each nested part is replaced by its redacted form, and unknown bytes are dropped. id is
      // kept as is because copy carries it over unchanged.
      public override fun redact(`value`: CampaignDistributionEvent): CampaignDistributionEvent =
          value.copy(
        timestamp = Timestamp.ADAPTER.redact(value.timestamp),
        bid = BidRequestInfo.ADAPTER.redact(value.bid),
        campaign = Campaign.ADAPTER.redact(value.campaign),
        factors = Factors.ADAPTER.redact(value.factors),
        auction = Auction.ADAPTER.redact(value.auction),
        experiment = value.experiment?.let(Experiment.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    // Parcels are written and read through ADAPTER, so an object read back from a Parcel is equal
    // to the original.
    @JvmField
    public val CREATOR: Parcelable.Creator<CampaignDistributionEvent> =
        AndroidMessage.newCreator(ADAPTER)

    // Pins the Java serialization version at 0 for this class.
    private const val serialVersionUID: Long = 0L
  }
}
