/*
 * Turns one discovered link (LinkInfo) into the text, icon and colour that a detail panel shows,
 * and offers an automatic fix for the link's manifest intent-filter. The display getters read the
 * link and the Dal consent store each time they are accessed, so they follow the current consent.
 * autoFix finds the intent-filter tag in the manifest under a read action, then applies the fix on
 * the UI dispatcher, through a job scheduled by the project's DataLayerAccessor. Companion
 * functions map single intent-filter and asset-links check results to explanation strings and
 * reference pages, and need no instance.
 */
package com.google.urlassistant.ui.models

import com.android.annotations.concurrency.UiThread
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.flags.StudioFlags
import com.google.urlassistant.datalayer.CallSiteId
import com.google.urlassistant.datalayer.DataLayerAccessor
import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.google.urlassistant.datalayer.feature.isWebScheme
import com.google.urlassistant.datalayer.feature.listlinks.LinkInfo
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.DataTagCheckName.HOST_EXISTENCE
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.DataTagCheckName.PATH_HAS_HOST
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.DataTagCheckName.PORT
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.DataTagCheckName.PROPERLY_FORMED_PATH
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.DataTagCheckName.PROPERLY_FORMED_PATH_PATTERN
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.DataTagCheckName.PROPERLY_FORMED_PATH_PREFIX
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.DataTagCheckName.SCHEME_EXISTENCE
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.DataTagCheckName.WEB_SCHEME_HAS_HOST
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName.ACTION_VIEW
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName.AUTO_VERIFY
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName.BROWSABLE
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName.DATA_TAG
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName.DEFAULT_CATEGORY
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName.LINK_VALIDATION_TYPE_UNSPECIFIED
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName.NON_REDIRECT_LINK
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName.ORDER
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName.PRIORITY
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckResult
import com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig.PathType
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebAssociationCheckResult
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckSummary
import com.google.urlassistant.proto.AssetLinksCheckName
import com.google.urlassistant.proto.AssetLinksCheckName.APP_IDENTIFIER
import com.google.urlassistant.proto.AssetLinksCheckName.ASSET_LINKS_CHECK_NAME_UNSPECIFIED
import com.google.urlassistant.proto.AssetLinksCheckName.CONTENT_TYPE
import com.google.urlassistant.proto.AssetLinksCheckName.EXISTENCE
import com.google.urlassistant.proto.AssetLinksCheckName.FINGERPRINT
import com.google.urlassistant.proto.AssetLinksCheckName.HOST_FORMED_PROPERLY
import com.google.urlassistant.proto.AssetLinksCheckName.HTTPS_ACCESSIBILITY
import com.google.urlassistant.proto.AssetLinksCheckName.NON_REDIRECT
import com.google.urlassistant.proto.AssetLinksCheckName.OTHER_CHECKS
import com.google.urlassistant.proto.AssetLinksCheckName.PLAY_SIGNING_KEY
import com.google.urlassistant.proto.AssetLinksCheckName.UNRECOGNIZED
import com.google.urlassistant.ui.UiUtils
import com.google.urlassistant.ui.models.digitalassetlink.FixAllWebIssuesModel
import com.google.urlassistant.util.IntentFilterFixOutcome
import com.google.urlassistant.util.UrlAssistantBundle.message
import com.google.urlassistant.util.epochMillisToSimpleDateTimeString
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiManager
import com.intellij.psi.util.endOffset
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

import icons.StudioIcons

import java.awt.Color
import java.nio.file.Path

import javax.swing.Icon
import javax.swing.UIManager

import kotlinx.coroutines.withContext

import org.jetbrains.kotlin.idea.debugger.base.util.findElementsOfTypeInRange

import org.jetbrains.annotations.VisibleForTesting

/** Data model for App link details. */
@UiThread
class AppLinkDetailModel(private val project: Project, parentDisposable: Disposable, val link: LinkInfo) : Disposable {
  /**
   * Registering with the parent makes the parent's disposal dispose this model too, which matters
   * because autoFix builds its coroutine scope from this model.
   */
  init {
    Disposer.register(parentDisposable, this)
  }

  /**
   * Evaluated once at construction, unlike the getters below, so a later change in consent or in
   * the JSON generation flag does not update it. canGetDalResults is a getter with no backing
   * field, so reading it here, before its declaration, still yields the current consent.
   */
  val showFixWebChecksButton = canGetDalResults && StudioFlags.JSON_GENERATION.get() && link.singleLinkDataTagConfig.scheme.isWebScheme()

  /**
   * Project-level service, used here only to schedule the autofix job.
   */
  private val dataAccessor = project.getService(DataLayerAccessor::class.java)

  /**
   * Suspends until the scheduled job finishes, then returns the outcome the job recorded. If the
   * manifest file, its PSI or a matching tag cannot be found, the job exits early and
   * NOT_A_DEEPLINK is returned.
   */
  suspend fun autoFix(): IntentFilterFixOutcome {
    // Default for every early exit; only a successful tag lookup overwrites it, from the UI
    // dispatcher.
    var intentFilterFixOutcome = IntentFilterFixOutcome.NOT_A_DEEPLINK
    // The work runs under the APP_LINK_DETAIL_FIX call site with a user-visible title, and join
    // below makes autoFix wait for it.
    dataAccessor
      .scheduleJob(CallSiteId.APP_LINK_DETAIL_FIX, message("overview.autofix.links"), AndroidCoroutineScope(this)) {
        // Get XmlTag corresponding to the intent-filter element in the manifest file.
        val intentFilterXmlTag =
          runReadAction {
            // VFS and PSI are read inside runReadAction, as the platform requires; the true
            // argument lets VfsUtil refresh its lookup if needed.
            val file = VfsUtil.findFile(Path.of(link.manifestFileLocation), true) ?: return@runReadAction null
            // A manifest that does not resolve to an XmlFile ends the lookup with null.
            val xmlFile = PsiManager.getInstance(project).findFile(file) as? XmlFile ?: return@runReadAction null
            // These offsets were captured when the link was collected, so they can be stale if the
            // manifest was edited since.
            val elementRange = TextRange(link.intentFilterStartOffset, link.intentFilterEndOffset)
            val currentTag =
              findElementsOfTypeInRange(xmlFile, elementRange, XmlTag::class.java)
                .firstOrNull() ?: return@runReadAction null
            // Ensure the tag hasn't changed since the link was created.
            if (currentTag.endOffset != link.intentFilterEndOffset) {
              // Example: the link recorded 120..480, and an attribute was added since, so the tag
              // found now ends at 500. The mismatch returns null, and autoFix reports
              // NOT_A_DEEPLINK rather than editing a tag that may no longer be this link's
              // intent-filter.
              return@runReadAction null
            }
            currentTag
          } ?: return@scheduleJob
        // Apply the fix on the `uiThread` dispatcher.
        withContext(AndroidDispatchers.uiThread) {
          // The assignment happens inside withContext, and the join above waits for the whole job,
          // so the return below reads the value written here.
          intentFilterFixOutcome = applyIntentFilterFix(intentFilterXmlTag)
        }
      }
      .join()
    return intentFilterFixOutcome
  }

  /**
   * Read from the project's consent store on every access, so each getter that uses it follows the
   * current consent.
   */
  private val canGetDalResults: Boolean
    get() = DalApisConsentStore.getInstance(project).canGetResults

  /**
   * Sum of failed app and web checks, where a link with no web summary counts zero web failures.
   * Example: 2 failed intent-filter checks and a null web summary give 2.
   */
  private val numFailedChecks: Int
    get() {
      val numFailedAppChecks = link.appCheckSummary.totalFailedIntentFilterChecks
      val numFailedWebChecks = link.webCheckSummary?.totalFailedWebAssociationChecks ?: 0
      return numFailedAppChecks + numFailedWebChecks
    }

  /**
   * True only when consent allows Dal results, the scheme is a web scheme, and no web results
   * exist (summary null or its list empty). A link can then have zero failures yet still not be
   * passing.
   */
  private val webChecksMissing: Boolean
    get() {
      return canGetDalResults &&
        link.singleLinkDataTagConfig.scheme.isWebScheme() &&
        link.webCheckSummary?.webAssociationCheckResults.isNullOrEmpty()
    }

  /**
   * Drives the icon and the colour; the message below uses numFailedChecks and webChecksMissing
   * directly.
   */
  private val isPassing: Boolean
    get() = numFailedChecks == 0 && !webChecksMissing

  val checksIcon: Icon
    get() {
      return if (isPassing) AllIcons.RunConfigurations.TestPassed else StudioIcons.Common.ERROR
    }

  val checksMessage: String
    get() {
      // With zero failures, the message tells missing web results apart from a clean pass.
      // Example: an https link with consent but no web results gets the "not run" text, while
      // checksIcon shows the error icon. One failure uses the singular string; two or more pass
      // the count to the plural string.
      return when (numFailedChecks) {
        0 -> message(if (webChecksMissing) "web.check.results.not.run" else "link.passed.all.checks")
        1 -> message("link.failed.one.check")
        else -> message("link.failed.number.checks", numFailedChecks)
      }
    }

  val checksColor: Color
    get() {
      return if (isPassing) {
        // The theme's default label colour for passing links, so the text looks like an ordinary
        // label.
        UIManager.getColor("Label.foreground")
      } else {
        UiUtils.RED_TEXT_COLOR
      }
    }

  /**
   * The port is shown with a leading colon, or left out when absent.
   */
  private val displayedPort: String
    get() = link.singleLinkDataTagConfig.port?.let { ":$it" } ?: ""

  private val displayedHost: String
    get() {
      val scheme = link.singleLinkDataTagConfig.scheme ?: ""
      val host = link.singleLinkDataTagConfig.rawHost ?: ""
      return "$scheme://$host$displayedPort"
    }

  private val displayedPath: String
    get() = link.singleLinkDataTagConfig.rawPath ?: ""

  private val displayedPathType: String
    get() {
      // Names the manifest attribute that matches the link's path type. A null or any other path
      // type falls back to android:path.
      return when (link.singleLinkDataTagConfig.pathType) {
        PathType.EXACT -> "android:path"
        PathType.PREFIX -> "android:pathPrefix"
        PathType.PATTERN -> "android:pathPattern"
        PathType.ADVANCED_PATTERN -> "android:pathAdvancedPattern"
        PathType.SUFFIX -> "android:pathSuffix"
        else -> "android:path"
      }
    }

  private val displayedActivity: String
    get() {
      return link.activityConfig.activityName
    }

  private val displayedOrder: String
    get() {
      // An intent-filter without an order attribute is shown as "0"; priority below is handled the
      // same way.
      return link.intentFilterConfig.order ?: "0"
    }

  private val displayedPriority: String
    get() {
      return link.intentFilterConfig.priority ?: "0"
    }

  val basicInformation: String
    get() {
      // The host line (with scheme and port) and the raw path fill the always-visible summary
      // string.
      return message("app.link.details.always.visible", displayedHost, displayedPath)
    }

  val extraInformation: String
    get() {
      // Path attribute, activity name, order and priority are formatted, in that order, into the
      // extra details string.
      return message("app.link.extra.details", displayedPathType, displayedActivity, displayedOrder, displayedPriority)
    }

  val lastLinkCheckRuntime: String
    get() {
      // The time comes from the app check summary only, even when web checks exist.
      return message("this.link.last.checked.time", epochMillisToSimpleDateTimeString(link.appCheckSummary.checkExecutionEpochTimeMillis))
    }

  val fixWebChecksTooltip: String
    get() {
      // No web summary means an empty tooltip.
      val webCheckSummary = link.webCheckSummary ?: return ""
      // Empty when JSON generation would address the web issues; otherwise the text explains that
      // generating it would not help.
      return if (FixAllWebIssuesModel.needsJsonGeneration(webCheckSummary)) {
        ""
      } else {
        message("tooltip.json.generation.not.helpful")
      }
    }

  /**
   * There are no resources of its own to release. The method exists so the model can be the
   * Disposable registered in init and passed to the autofix coroutine scope.
   */
  override fun dispose() {}

  /**
   * Static helpers, and the reference pages used to explain single check results.
   */
  companion object {
    /**
     * Reference pages returned by the checkNameToReferenceLink overloads; tests can read them
     * directly.
     */
    @VisibleForTesting const val DEEPLINKING_REFERENCE = "https://developer.android.com/training/app-links/deep-linking"
    @VisibleForTesting const val INTENT_FILTER_REFERENCE = "https://developer.android.com/guide/topics/manifest/intent-filter-element"
    @VisibleForTesting const val VERIFY_REFERENCE = "https://developer.android.com/training/app-links/verify-android-applinks"
    @VisibleForTesting const val REDIRECT_REFERENCE =
      "https://support.google.com/google-ads/answer/10023042?hl=en#:~:text=Note%3A%20Google%20Ads%20doesn't,users%20directly%20to%20the%20app."
    @VisibleForTesting const val DAL_FILE_CONTENT_REFERENCE =
      "https://developer.android.com/training/app-links/verify-android-applinks#web-assoc"

    @VisibleForTesting const val DAL_HOSTING_REFERENCE = "https://developer.android.com/training/app-links/verify-android-applinks#publish-json"

    @VisibleForTesting const val PLAY_SIGNING_KEY_REFERENCE="https://support.google.com/googleplay/android-developer/answer/9842756"

    /**
     * Picks passed or failed wording from isCheckPassed. For DATA_TAG it explains only the
     * sub-checks whose result matches the parent's, joined by blank lines.
     */
    fun checkResultToExplanation(intentFilterCheckResult: IntentFilterCheckResult): String {
      return if (intentFilterCheckResult.isCheckPassed) {
        when (intentFilterCheckResult.checkName) {
          // Example: a passed DATA_TAG with passing scheme and host sub-checks yields those two
          // passed messages, separated by a blank line. A null sub-check summary yields an empty
          // string, and each sub-check name not listed adds an empty entry.
          DATA_TAG ->
            intentFilterCheckResult.subCheckSummary?.dataTagCheckResults
              ?.filter { it.isCheckPassed }
              ?.joinToString("\n\n") {
                when (it.checkName) {
                  SCHEME_EXISTENCE -> message("accordion.content.data.scheme.passed")
                  HOST_EXISTENCE -> message("accordion.content.data.host.passed")
                  WEB_SCHEME_HAS_HOST -> message("accordion.content.data.scheme.webschemehashost.passed")
                  PATH_HAS_HOST -> message("accordion.content.data.path.hashost.passed")
                  PROPERLY_FORMED_PATH -> message("accordion.content.data.path.passed")
                  PROPERLY_FORMED_PATH_PREFIX -> message("accordion.content.data.path.prefix.passed")
                  PROPERLY_FORMED_PATH_PATTERN -> message("accordion.content.data.path.pattern.passed")
                  PORT -> message("accordion.content.data.port.passed")
                  else -> ""
                }
              } ?: ""
          ACTION_VIEW -> message("accordion.content.action.view.passed")
          DEFAULT_CATEGORY -> message("accordion.content.default.category.passed")
          BROWSABLE -> message("accordion.content.browsable.category.passed")
          AUTO_VERIFY -> message("accordion.content.auto.verify.passed")
          ORDER -> message("accordion.content.order.passed")
          PRIORITY -> message("accordion.content.priority.passed")
          NON_REDIRECT_LINK -> message("accordion.content.redirect.passed")
          // The when covers every IntentFilterCheckName, and an unspecified type is treated as a
          // broken precondition, raising AssertionError instead of returning text.
          LINK_VALIDATION_TYPE_UNSPECIFIED -> throw AssertionError("Link validation type should be specified.")
        }
      } else {
        when (intentFilterCheckResult.checkName) {
          // Mirrors the passing branch: only failed sub-checks are listed, each with its failed
          // message.
          DATA_TAG ->
            intentFilterCheckResult.subCheckSummary?.dataTagCheckResults
              ?.filter { !it.isCheckPassed }
              ?.joinToString("\n\n") {
                when (it.checkName) {
                  SCHEME_EXISTENCE -> message("accordion.content.data.scheme.failed")
                  HOST_EXISTENCE -> message("accordion.content.data.host.failed")
                  WEB_SCHEME_HAS_HOST -> message("accordion.content.data.scheme.webschemehashost.failed")
                  PATH_HAS_HOST -> message("accordion.content.data.path.hashost.failed")
                  PROPERLY_FORMED_PATH -> message("accordion.content.data.path.failed")
                  PROPERLY_FORMED_PATH_PREFIX -> message("accordion.content.data.path.prefix.failed")
                  PROPERLY_FORMED_PATH_PATTERN -> message("accordion.content.data.path.pattern.failed")
                  PORT -> message("accordion.content.data.port.failed")
                  else -> ""
                }
              } ?: ""
          ACTION_VIEW -> message("accordion.content.action.view.failed")
          DEFAULT_CATEGORY -> message("accordion.content.default.category.failed")
          BROWSABLE -> message("accordion.content.browsable.category.failed")
          AUTO_VERIFY -> message("accordion.content.auto.verify.failed")
          ORDER -> message("accordion.content.order.failed")
          PRIORITY -> message("accordion.content.priority.failed")
          NON_REDIRECT_LINK -> message("accordion.content.redirect.failed")
          LINK_VALIDATION_TYPE_UNSPECIFIED -> throw AssertionError("Link validation type should be specified.")
        }
      }
    }

    /**
     * Data tag, action and category checks share the deep-linking page. Auto-verify has its own
     * page, order and priority point to the intent-filter element page, and the redirect check to
     * the redirect page.
     */
    fun checkNameToReferenceLink(intentFilterCheckName: IntentFilterCheckName): String {
      return when (intentFilterCheckName) {
        DATA_TAG,
        ACTION_VIEW,
        DEFAULT_CATEGORY,
        BROWSABLE -> DEEPLINKING_REFERENCE
        AUTO_VERIFY -> VERIFY_REFERENCE
        ORDER, PRIORITY -> INTENT_FILTER_REFERENCE
        NON_REDIRECT_LINK -> REDIRECT_REFERENCE
        LINK_VALIDATION_TYPE_UNSPECIFIED -> throw AssertionError("Link validation type should be specified.")
      }
    }

    /**
     * The same pass/fail split for asset-links checks. The summary is used only for OTHER_CHECKS,
     * whose explanation is the summary's debug message in both branches.
     */
    fun checkResultToExplanation(webCheckResult: WebAssociationCheckResult, webCheckSummary: WebCheckSummary): String {
      return if (webCheckResult.isCheckPassed) {
        when (webCheckResult.checkName) {
          EXISTENCE -> message("web.check.existence.passed")
          APP_IDENTIFIER -> message("web.check.app.identifier.passed")
          FINGERPRINT -> message("web.check.fingerprint.passed")
          CONTENT_TYPE -> message("web.check.content.type.passed")
          HTTPS_ACCESSIBILITY -> message("web.check.https.accessibility.passed")
          NON_REDIRECT -> message("web.check.non.redirect.passed")
          HOST_FORMED_PROPERLY -> message("web.check.host.formed.properly.passed")
          PLAY_SIGNING_KEY -> message("web.check.play.signing.key.passed")
          OTHER_CHECKS -> webCheckSummary.debugMessage
          // UNRECOGNIZED is the protobuf value for enum numbers this build does not know; together
          // with the unspecified default, it is rejected with an AssertionError.
          ASSET_LINKS_CHECK_NAME_UNSPECIFIED, UNRECOGNIZED -> throw AssertionError("Check name should not be unspecified or unrecognized")
        }
      } else {
        when (webCheckResult.checkName) {
          EXISTENCE -> message("web.check.existence.failed")
          APP_IDENTIFIER -> message("web.check.app.identifier.failed")
          FINGERPRINT -> message("web.check.fingerprint.failed")
          CONTENT_TYPE -> message("web.check.content.type.failed")
          HTTPS_ACCESSIBILITY -> message("web.check.https.accessibility.failed")
          NON_REDIRECT -> message("web.check.non.redirect.failed")
          HOST_FORMED_PROPERLY -> message("web.check.host.formed.properly.failed")
          PLAY_SIGNING_KEY -> message("web.check.play.signing.key.failed")
          OTHER_CHECKS -> webCheckSummary.debugMessage
          ASSET_LINKS_CHECK_NAME_UNSPECIFIED, UNRECOGNIZED -> throw AssertionError("Check name should not be unspecified or unrecognized")
        }
      }
    }

    /**
     * Hosting checks map to the publishing section, file-content checks (app identifier,
     * fingerprint, other checks) map to the file content section, and the signing key check maps
     * to its own page.
     */
    fun checkNameToReferenceLink(assetLinksCheckName: AssetLinksCheckName): String {
      return when (assetLinksCheckName) {
        EXISTENCE, CONTENT_TYPE, HTTPS_ACCESSIBILITY, NON_REDIRECT, HOST_FORMED_PROPERLY -> DAL_HOSTING_REFERENCE
        APP_IDENTIFIER, FINGERPRINT, OTHER_CHECKS -> DAL_FILE_CONTENT_REFERENCE
        PLAY_SIGNING_KEY -> PLAY_SIGNING_KEY_REFERENCE
        // Throws for the same two values the web overload of checkResultToExplanation rejects, so
        // callers must filter them out first.
        ASSET_LINKS_CHECK_NAME_UNSPECIFIED, UNRECOGNIZED ->
          throw AssertionError("Check name should not be unspecified or unrecognized")
      }
    }
  }
}
