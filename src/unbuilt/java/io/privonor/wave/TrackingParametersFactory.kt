/*
 * Builds TrackingParameters records by merging app, SDK, session and user metadata from
 * MetadataRepository, device details from DeviceInfoFactory and wrapper platform and version from
 * WrapperRepository with whatever auction and campaign data the caller has. There are three entry
 * points: a lazily cached default with no auction data, one built from a server ad response, and
 * one built from loose optional arguments. The two create methods read the repositories again on
 * every call.
 */
package io.privonor.wave

import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.api.shared.placement.v1.Placement
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.shared.tracking_parameters.v1.TrackingParameters
import io.privonor.wave.api.shared.wrapper.v1.Wrapper
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.api.third_party.iab.openrtb.v2.BidRequest

/**
 * The repositories are the only state held; each create call reads them fresh, so its result
 * reflects their values at that moment.
 */
class TrackingParametersFactory(
    private val metadataRepository: MetadataRepository,
    private val deviceModelProvider: DeviceInfoFactory,
    private val wrapperRepository: WrapperRepository
) {

    /**
     * default parameters independent of the current ad response
     */
    val defaultParameters: TrackingParameters by lazy {
        // Evaluated once, on first access, and then cached, so its app, SDK, session, user and
        // wrapper values are frozen at that point and later repository changes never show up here.
        // The auction strings are empty and the device is a default-constructed BidRequest.Device,
        // not one from deviceModelProvider.
        TrackingParameters(
            auction = TrackingParameters.Auction(
                auctionId = "",
                auctionImpId = "",
                placementImpId = "",
                bidderName = ""
            ),
            device = BidRequest.Device(),
            campaign = TrackingParameters.Campaign(),
            app = metadataRepository.getApp(),
            sdk = metadataRepository.getSdk(),
            session = metadataRepository.getSession(),
            user = metadataRepository.getUser(),
            wrapper = Wrapper(platform = wrapperRepository.getPlatform(), version = wrapperRepository.getVersion())
        )
    }

    /**
     * parameters associated with the current ad response
     * requires
     * 1. the tracking fields of the current ad response, coming from the server
     * 2. the optional size of the ad
     */
    fun createFromAdResponse(
        adResponse: RequestAdResponse,
        trackingInfo: TrackingInfo,
        size: Size? = null
    ): TrackingParameters {
        // The auction fields come from bid_response, except adapterName, which comes from
        // exchange_name. The size is passed through to getDevice, so a null size yields whatever
        // getDevice produces without one. PlaybackState receives videoCached and videoPlayed
        // positionally, so their order must match its constructor.
        return TrackingParameters(
            auction = TrackingParameters.Auction(
                auctionId = adResponse.bid_response.id,
                auctionImpId = adResponse.bid_response.bid_id,
                placementImpId = adResponse.bid_response.imp_id,
                bidderName = adResponse.bid_response.bidder.name,
                adapterName = adResponse.exchange_name
            ),
            app = metadataRepository.getApp(),
            sdk = metadataRepository.getSdk(),
            session = metadataRepository.getSession(),
            user = metadataRepository.getUser(),
            device = deviceModelProvider.getDevice(size),
            campaign = TrackingParameters.Campaign(
                campaignId = adResponse.bid_response.cid,
                creativeId = adResponse.bid_response.crid,
                language = adResponse.bid_response.language,
                bundle = adResponse.bid_response.bundle,
            ),
            placement = adResponse.placement,
            isTestUser = adResponse.is_test_user,
            experiment = adResponse.experiment,
            experiments = adResponse.experiments,
            extra = adResponse.extra,
            isRealisticTesting = adResponse.realistic_testing,
            wrapper = Wrapper(platform = wrapperRepository.getPlatform(), version = wrapperRepository.getVersion()),
            playbackState = TrackingParameters.PlaybackState(trackingInfo.videoCached, trackingInfo.videoPlayed)
        )
    }

    /**
     * parameters that are not associated to an ad response
     */
    fun createFromParams(
        id: String? = null,
        crid: String? = null,
        placementId: String? = null,
        type: PlacementType? = null,
        bidderName: String? = null
    ): TrackingParameters {
        // Null id and bidderName become empty strings, and both impression ids are always empty. A
        // placement is built only when type is non-null; otherwise placementId is ignored. For
        // example, placementId = "p1" with no type gives a null placement, while a type with no
        // placementId gives a Placement with an empty id.
        return TrackingParameters(
            auction = TrackingParameters.Auction(
                auctionId = id.orEmpty(),
                auctionImpId = "",
                placementImpId = "",
                bidderName = bidderName.orEmpty()
            ),
            app = metadataRepository.getApp(),
            sdk = metadataRepository.getSdk(),
            session = metadataRepository.getSession(),
            user = metadataRepository.getUser(),
            device = deviceModelProvider.getDevice(),
            campaign = TrackingParameters.Campaign(
                creativeId = crid
            ),
            placement = type?.let { Placement(id = placementId.orEmpty(), type = it) },
            wrapper = Wrapper(platform = wrapperRepository.getPlatform(), version = wrapperRepository.getVersion())
        )
    }
}
