package com.google.urlassistant.ui.models.digitalassetlink

import com.google.urlassistant.proto.AssetLinksCheckName
import com.google.urlassistant.util.UrlAssistantBundle

/** Failed web checks that a newly generated asset-links file can fix. */
val assetLinkChecksNeedingJsonGeneration: Set<AssetLinksCheckName> =
  setOf(AssetLinksCheckName.APP_IDENTIFIER, AssetLinksCheckName.FINGERPRINT, AssetLinksCheckName.EXISTENCE)

/** Fix guidance for each failed web check; checks without a fixed message are left out. */
val ASSET_LINKS_CHECK_NAME_TO_MESSAGE: Map<AssetLinksCheckName, String> =
  mapOf(
    AssetLinksCheckName.EXISTENCE to UrlAssistantBundle.message("web.check.existence.failed"),
    AssetLinksCheckName.APP_IDENTIFIER to UrlAssistantBundle.message("web.check.app.identifier.failed"),
    AssetLinksCheckName.FINGERPRINT to UrlAssistantBundle.message("web.check.fingerprint.failed"),
    AssetLinksCheckName.CONTENT_TYPE to UrlAssistantBundle.message("web.check.content.type.failed"),
    AssetLinksCheckName.HTTPS_ACCESSIBILITY to UrlAssistantBundle.message("web.check.https.accessibility.failed"),
    AssetLinksCheckName.NON_REDIRECT to UrlAssistantBundle.message("web.check.non.redirect.failed"),
    AssetLinksCheckName.HOST_FORMED_PROPERLY to UrlAssistantBundle.message("web.check.host.formed.properly.failed"),
    AssetLinksCheckName.PLAY_SIGNING_KEY to UrlAssistantBundle.message("web.check.play.signing.key.failed"),
  )
