/*
 * Shows a modal membership offer and runs the account flow behind it: opening the membership page
 * in a browser, retrying Minecraft authentication, linking Patreon, polling membership, and
 * powering a party for free. initModal measures the layout, copies account, offer and party state
 * into the rendered* fields, and builds buttons whose labels, actions and enabled state follow
 * that copy. tick compares live state with the copy and calls rebuild (clear widgets, then
 * initModal) when anything differs, so async callbacks only need to set notice or flags and
 * rebuild. A non-null creditPreview makes the screen an inert developer preview that skips
 * refreshes, polling and every action.
 */
package com.rennotec.client.screen;

import com.mojang.blaze3d.Blaze3D;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.dev.DeveloperPreviewState;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.SharingAuthService;
import com.rennotec.client.sharing.SharingCreditPolicy;
import com.rennotec.client.sharing.SharingOfferService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.net.URI;
import java.time.LocalDate;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Membership call to action that opens Patreon and links the Patreon account for sharing. */
public final class MembershipOfferScreen extends ScaledModalScreen {
	/**
	 * Opened by openMembership, whose success starts a two-minute membership poll.
	 */
	private static final URI MEMBERSHIP_URI = URI.create("https://www.patreon.com/ExampleCreator/membership");

	private MembershipOffer offer;
	/**
	 * Null for a live offer; TRUE or FALSE only in developer credit previews, where it forces the
	 * exhausted or plain one-time variant and makes every action return early.
	 */
	private final Boolean creditPreview;
	private final String selectionDetail;
	private final SharingAuthService auth = SharingAuthService.get();
	/**
	 * Seeded with the paid state at construction; startPatreonLink and continueToParent report to
	 * it, and its answer decides whether the celebration overlay starts.
	 */
	private final MembershipCelebrationTrigger celebration =
		new MembershipCelebrationTrigger(auth.snapshot().paid());
	/**
	 * The rendered* fields record the state the current widgets were built from; tick rebuilds
	 * when live state no longer matches them.
	 */
	private SharingAuthService.Snapshot renderedAccount;
	/**
	 * Set by actions and callbacks; when non-blank it replaces the default status text, though the
	 * signed-out, powered and paid branches of statusText still override it.
	 */
	private String notice = "";
	private boolean checking;
	/**
	 * Set when verification is retried for an account without a Patreon link, so tick starts the
	 * link once the status reaches SIGNED_IN.
	 */
	private boolean connectAfterVerification;
	/**
	 * Guards the one-shot sync request in initModal; cleared whenever the rendered account is
	 * unpaid, so a later paid state sends a fresh request.
	 */
	private boolean syncRequested;
	private boolean renderedPartyPowered;
	/**
	 * Epoch-millisecond end of the polling window and next due time; both stay zero until
	 * openMembership sets them, so no poll runs before that.
	 */
	private long pollUntil;
	private long nextPoll;
	private MembershipOfferLayout layout;
	private LocalDate renderedFreeUntil;
	private boolean renderedFreeOffer;
	private boolean renderedTrial;
	/**
	 * True while a powerParty request is pending; disables the free button and makes powerForFree
	 * return early.
	 */
	private boolean powering;
	private final SharingOfferService offers = SharingOfferService.get();

	/**
	 * The free offer needs all of these: the party variant, an unpaid account, a party not already
	 * powered, and either an available party offer or a developer preview date.
	 */
	private boolean freeOfferVisible() {
		return offer == MembershipOffer.PARTY
			&& !this.auth.snapshot().paid()
			&& !this.partyPowered()
			&& (this.offers.snapshot().partyAvailable()
				|| DeveloperPreviewState.freeUntil() != null);
	}

	private LocalDate freePreviewDate() {
		// The service's expiry date wins when a party offer is available; otherwise the developer
		// preview date is used, and null when the offer is hidden.
		return !this.freeOfferVisible()
			? null
			: this.offers.snapshot().partyAvailable()
				? this.offers.snapshot().expiresOn()
				: DeveloperPreviewState.freeUntil();
	}

	private MembershipOfferScreen(
		final Screen parent,
		final MembershipOffer offer,
		final String summary,
		final String detail
	) {
		// Delegates with a null creditPreview, making this a live offer.
		this(parent, offer, summary, detail, null);
	}

	private MembershipOfferScreen(
		final Screen parent,
		final MembershipOffer offer,
		final String summary,
		final String detail,
		final Boolean creditPreview
	) {
		super(parent, Component.literal("rennoTec / Patreon"), 400, 1000, 0);
		this.offer = offer;
		this.creditPreview = creditPreview;
		// currentOffer reads this.offer and creditPreview, so both must be assigned first; it may
		// swap ONE_TIME for ONE_TIME_EXHAUSTED.
		this.offer = this.currentOffer();
		// A blank detail falls back to the summary; openParty passes an empty detail, so its
		// summary is kept, though statusText shows nothing by default for PARTY.
		this.selectionDetail = detail.isBlank() ? summary : detail;
	}

	public static void openCreditPreview(final boolean exhausted) {
		openCreditPreview(null, exhausted);
	}

	/**
	 * The same preview over a parent screen, which it returns to when closed.
	 */
	public static void openCreditPreview(final Screen parent, final boolean exhausted) {
		// Does nothing unless developer preview state is enabled.
		if (!DeveloperPreviewState.enabled()) return;
		ScreenPopupHost.open(
			parent,
			new MembershipOfferScreen(
				parent,
				MembershipOffer.ONE_TIME,
				"",
				"",
				exhausted
			)
		);
	}

	/**
	 * Other offers pass through unchanged. For one-time offers a preview flag wins; otherwise the
	 * offer is exhausted only for an unpaid account whose credit policy reports exhaustion, so a
	 * paid account gets ONE_TIME.
	 */
	private MembershipOffer currentOffer() {
		if (!this.offer.oneTime()) return this.offer;
		final boolean exhausted = this.creditPreview != null
			? this.creditPreview
			: !this.auth.snapshot().paid() && SharingCreditPolicy.exhausted();
		return exhausted
			? MembershipOffer.ONE_TIME_EXHAUSTED
			: MembershipOffer.ONE_TIME;
	}

	static void open(
		final Screen parent,
		final MembershipOffer offer,
		final String summary,
		final String detail
	) {
		ScreenPopupHost.open(
			parent,
			new MembershipOfferScreen(parent, offer, summary, detail)
		);
	}

	static void openParty(final Screen parent) {
		open(
			parent,
			MembershipOffer.PARTY,
			"Your Hoplite Party Folder",
			""
		);
	}

	@Override
	protected int minimumLayoutWidth() {
		return 424;
	}

	@Override
	protected int minimumLayoutHeight() {
		return this.measure().height() + 24;
	}

	@Override
	protected int modalPanelBackground() {
		// Plain offers keep the base background; one-time and benefit-grid offers get a fixed dark
		// panel to go with their own header.
		return !this.offer.oneTime() && !this.offer.showsBenefitGrid()
			? super.modalPanelBackground()
			: 0xFF11141C;
	}

	@Override
	protected void renderModalHeaderTitle(final GuiGraphics graphics) {
		if (!this.offer.oneTime() && !this.offer.showsBenefitGrid()) {
			super.renderModalHeaderTitle(graphics);
			return;
		}
		// Brand name on the left and service name right-aligned, both 18 pixels inside the panel
		// edges, with a faint divider 24 pixels below the panel top.
		graphics.drawString(
			this.font,
			"rennoTec",
			this.panelX + 18,
			this.panelY + 8,
			0xFFEAEAEA,
			false
		);
		graphics.drawString(
			this.font,
			"Patreon",
			this.panelX + this.panelWidth - 18
				- this.font.width("Patreon"),
			this.panelY + 8,
			0xFFBFC7D0,
			false
		);
		graphics.hLine(
			this.panelX,
			this.panelX + this.panelWidth - 1,
			this.panelY + 24,
			0x30FFFFFF
		);
	}

	private MembershipOfferLayout measure() {
		final String status = this.statusText();
		// Status lines are counted at a fixed 364-pixel wrap width; a blank status takes no lines.
		final int statusLines = status.isBlank()
			? 0
			: this.font.split(
				Component.literal(status),
				364
			).size();
		return MembershipOfferLayout.measure(
			this.offer,
			this.font.lineHeight,
			(text, width) -> this.font.split(
				text.equals("Perks vary by membership tier.")
					? Component.literal(text)
						.withStyle(ChatFormatting.ITALIC)
					: Component.literal(text),
				width
			).size(),
			statusLines,
			!this.freeOfferVisible()
				? 0
				: DeveloperFreePreviewButton.height(
					this.font,
					364,
					this.freePreviewDate()
				)
		);
	}

	@Override
	protected void initModal() {
		// Live screens refresh offer availability on every build; previews leave the service
		// untouched.
		if (this.creditPreview == null) this.offers.refresh();
		// Recomputed because credit exhaustion or paid state may have changed since the last
		// build.
		this.offer = this.currentOffer();
		this.layout = this.measure();
		this.renderedFreeUntil = this.freePreviewDate();
		this.renderedFreeOffer = this.freeOfferVisible();
		this.renderedTrial = MembershipOffer.trialAvailable();
		this.panelHeight = this.layout.height();
		this.panelY = (this.height - this.panelHeight) / 2;
		this.renderedAccount = this.auth.snapshot();
		this.renderedPartyPowered = this.partyPowered();
		// Re-arms the sync request whenever the account is seen unpaid, so the next paid build
		// sends it again.
		if (!this.renderedAccount.paid()) this.syncRequested = false;
		final int x = this.panelX + 18;
		final int w = this.panelWidth - 36;
		final boolean signedIn =
			this.renderedAccount.status()
				== SharingAuthService.Status.SIGNED_IN;
		// Previews always show the membership action; otherwise MembershipOffer.action picks
		// continue, verify or membership from the paid, party-powered and signed-in state.
		final MembershipOffer.Action primary = this.creditPreview != null
			? MembershipOffer.Action.MEMBERSHIP
			: MembershipOffer.action(
				this.renderedAccount.paid(),
				this.renderedPartyPowered,
				signedIn
			);
		final MembershipOfferButton membership = new MembershipOfferButton(
			x,
			this.panelY + this.layout.action(),
			w,
			30,
			switch (primary) {
				case CONTINUE -> "Continue";
				case VERIFY -> "Verify access";
				case MEMBERSHIP -> this.offer.action(this.renderedTrial);
			},
			this.offer.accent(),
			false,
			switch (primary) {
				case CONTINUE -> this::continueToParent;
				case VERIFY -> this::connectOrRefresh;
				case MEMBERSHIP -> this::openMembership;
			}
		).withPowerEffect(
			this.offer == MembershipOffer.PARTY
				&& primary == MembershipOffer.Action.MEMBERSHIP
		).withAccentTreatment(
			(this.offer.oneTime() || this.offer.showsBenefitGrid())
				&& primary == MembershipOffer.Action.MEMBERSHIP
		);
		// Continue and membership stay clickable; verify is disabled while a check runs or
		// authentication is starting or checking.
		membership.active = primary != MembershipOffer.Action.VERIFY
			|| !this.checking
				&& this.renderedAccount.status()
					!= SharingAuthService.Status.CHECKING
				&& this.renderedAccount.status()
					!= SharingAuthService.Status.STARTING;
		this.addModalWidget(membership);
		// Extra link to the tier list, shown only on the offers that use the dark header.
		if (this.offer.oneTime() || this.offer.showsBenefitGrid()) {
			this.addModalWidget(
				new MembershipOfferButton(
					x,
					this.panelY + this.layout.billing(),
					w,
					20,
					"See all tiers on Patreon",
					0xFFBFC7D0,
					true,
					this::openMembership
				).withLinkAlignment(false)
			);
		}
		if (this.renderedFreeOffer) {
			final DeveloperFreePreviewButton free =
				new DeveloperFreePreviewButton(
					x,
					this.panelY + this.layout.freePreview(),
					w,
					this.layout.freePreviewHeight(),
					this.renderedFreeUntil,
					this::powerForFree
				);
			// Disabled while a power request is pending; powerForFree rebuilds on start and finish
			// so this tracks the flag.
			free.active = !this.powering;
			this.addModalWidget(free);
		}
		// When signed in, the label shows the running check, the connected label for a linked
		// account, or the connect prompt.
		final String linkLabel = switch (
			this.renderedAccount.status()
		) {
			case CHECKING, STARTING -> "Verifying…";
			case WAITING, ERROR, SIGNED_OUT -> "Already a member? Connect";
			default -> this.checking
				? "Checking…"
				: this.renderedAccount.patreonConnected()
					? MembershipOffer.connectionLabel(
						this.renderedAccount.paid(),
						true
					)
					: "Already a member? Connect";
		};
		// The connect link sits right of the 110-pixel return button with a 12-pixel gap and fills
		// the rest of the width.
		final int connectX = x + 110 + 12;
		final MembershipOfferButton connect = new MembershipOfferButton(
			connectX,
			this.panelY + this.layout.footer(),
			w - 110 - 12,
			26,
			this.renderedPartyPowered
				? "Party powered"
				: linkLabel,
			this.offer.accent(),
			true,
			this::connectOrRefresh
		);
		if (this.offer.oneTime() || this.offer.showsBenefitGrid()) {
			connect.withLinkAlignment(true);
		}
		// Disabled for a powered party, during any check, and while authentication is starting or
		// checking.
		connect.active = !this.checking
			&& !this.renderedPartyPowered
			&& this.renderedAccount.status()
				!= SharingAuthService.Status.CHECKING
			&& this.renderedAccount.status()
				!= SharingAuthService.Status.STARTING;
		this.addModalWidget(connect);
		this.addModalWidget(
			new MembershipOfferButton(
				x,
				this.panelY + this.layout.footer(),
				110,
				26,
				this.offer.returnLabel,
				0xFFBFC7D0,
				false,
				this::closeToParent
			)
		);
		// A signed-in paid account triggers one waypoint and party sync request; syncRequested
		// stops repeats across rebuilds.
		if (
			this.creditPreview == null
				&& signedIn
				&& this.renderedAccount.paid()
				&& !this.syncRequested
		) {
			this.syncRequested = true;
			WaypointSharingService.get().requestSync();
			PartySyncService.get().requestImmediateSync();
		}
	}

	@Override
	public void tick() {
		super.tick();
		// Previews stay static: no refresh, rebuild or polling.
		if (this.creditPreview != null) return;
		this.offers.refresh();
		final SharingAuthService.Snapshot account = this.auth.snapshot();
		// Any drift from the rendered copy rebuilds the widgets, e.g. an account that turns paid
		// after a check gets new buttons and status.
		if (
			this.offer != this.currentOffer()
				|| !account.equals(this.renderedAccount)
				|| this.renderedPartyPowered != this.partyPowered()
				|| !Objects.equals(
					this.renderedFreeUntil,
					this.freePreviewDate()
				)
				|| this.renderedFreeOffer != this.freeOfferVisible()
				|| this.renderedTrial != MembershipOffer.trialAvailable()
		) {
			this.rebuild();
		}
		// Finishes the connect flow started by connectOrRefresh once authentication succeeds; the
		// flag is cleared first so the link starts only once.
		if (
			this.connectAfterVerification
				&& account.status() == SharingAuthService.Status.SIGNED_IN
		) {
			this.connectAfterVerification = false;
			this.startPatreonLink();
		}
		final long now = System.currentTimeMillis();
		// Polls at most every 5 seconds until two minutes after the membership page opened, only
		// for a signed-in, unpaid account without a powered party and with no check running.
		if (
			this.pollUntil > now
				&& now >= this.nextPoll
				&& !this.checking
				&& !account.paid()
				&& !this.renderedPartyPowered
				&& account.status() == SharingAuthService.Status.SIGNED_IN
		) {
			this.checkMembership();
		}
	}

	private void openMembership() {
		if (this.creditPreview != null) return;
		try {
			// The poll window is set only if the browser call returns; any failure leaves polling
			// off and shows a manual-visit notice instead.
			Blaze3D.openUri(MEMBERSHIP_URI);
			this.pollUntil = System.currentTimeMillis() + 120_000L;
			this.nextPoll = System.currentTimeMillis() + 5_000L;
			this.notice = MembershipOffer.trialAvailable()
				? "Check trial availability and terms on Patreon, then connect your account here."
				: "Choose a sharing tier, then connect your Patreon account here.";
		} catch (final Throwable ignored) {
			this.notice =
				"Could not open your browser. Visit patreon.com/ExampleCreator/membership, then return here.";
		}
		this.rebuild();
	}

	private void connectOrRefresh() {
		if (this.creditPreview != null) return;
		final SharingAuthService.Snapshot account = this.auth.snapshot();
		// Not signed in: retry Minecraft authentication, linking Patreon afterwards if no link
		// exists. Signed in and linked: check membership. Signed in but unlinked: start linking
		// now.
		if (
			account.status() != SharingAuthService.Status.SIGNED_IN
		) {
			this.connectAfterVerification = !account.patreonConnected();
			this.auth.retryMinecraftAuthentication(this::accountChanged);
		} else if (account.patreonConnected()) {
			this.checkMembership();
		} else {
			this.startPatreonLink();
		}
	}

	private void startPatreonLink() {
		this.celebration.linking();
		this.auth.startSignIn("", this::accountChanged);
	}

	private void continueToParent() {
		final SharingAuthService.Snapshot account = this.auth.snapshot();
		// The screen closes before the overlay starts, so the overlay is given whichever screen is
		// current after closing.
		final boolean celebrate = this.celebration.continueWith(
			account.status() == SharingAuthService.Status.SIGNED_IN,
			account.paid()
		);
		this.closeToParent();
		if (celebrate) {
			MembershipCelebrationOverlay.start(
				ClientScreenCompat.screen(Minecraft.getInstance())
			);
		}
	}

	private void checkMembership() {
		// One check at a time; the flag is reset in the callback or when the service refuses to
		// start.
		if (this.checking) return;
		this.checking = true;
		// Pushes the next poll 5 seconds past this check.
		this.nextPoll = System.currentTimeMillis() + 5_000L;
		this.notice = "Checking your current membership…";
		final boolean started = this.auth.refreshMembership(() -> {
			this.checking = false;
			final SharingAuthService.Snapshot account = this.auth.snapshot();
			// Picks a notice by outcome: the auth message when not signed in, otherwise the
			// active, connected-but-unpaid or not-connected text.
			this.notice = account.status()
				!= SharingAuthService.Status.SIGNED_IN
					? account.message()
					: account.paid()
						? "Membership active. Continue when you're ready."
						: account.patreonConnected()
							? "Patreon is connected, but paid sharing access isn't active yet. Check your tier or try again shortly."
							: "Connect the Patreon account with your membership to this Minecraft account.";
			this.accountChanged();
		});
		// The service refused because another check is running, so the flag is cleared and a later
		// poll or click can try again.
		if (!started) {
			this.checking = false;
			this.notice = "An account check is already running. Try again in a moment.";
		}
		this.rebuild();
	}

	private void accountChanged() {
		// Callbacks can arrive after the screen is dismissed, so a rebuild happens only while the
		// popup host still shows it.
		if (ScreenPopupHost.isActive(this)) this.rebuild();
	}

	private void powerForFree() {
		if (this.powering) return;
		// With only a developer preview date and no real party offer, nothing is requested and a
		// notice says so.
		if (!this.offers.snapshot().partyAvailable()) {
			this.notice =
				"Developer preview only. No free access or party syncing was enabled.";
			this.rebuild();
			return;
		}
		this.powering = true;
		// The callback clears powering and shows success or the service error, rebuilding only
		// while the screen is still shown.
		this.offers.powerParty(result -> {
			this.powering = false;
			this.notice = result.successful()
				? "Party powered for free. Each new party needs its own activation."
				: result.error();
			if (ScreenPopupHost.isActive(this)) this.rebuild();
		});
		this.rebuild();
	}

	private void rebuild() {
		// Widgets are cleared before initModal adds a fresh set, so rebuilds never stack
		// duplicates.
		this.clearWidgets();
		this.initModal();
	}

	private boolean partyPowered() {
		// Only party offers count; the party must be present, on the current network, not
		// local-only, and have status exactly "active".
		if (this.offer != MembershipOffer.PARTY) return false;
		final PartySyncService service = PartySyncService.get();
		final PartySyncService.Info party = service.snapshot();
		return party.present()
			&& service.onCurrentNetwork()
			&& !party.localOnly()
			&& "active".equals(party.status());
	}

	@Override
	protected void renderModalContent(
		final GuiGraphics graphics,
		final int mouseX,
		final int mouseY,
		final float delta
	) {
		// The last flag marks a live, signed-in account that is paid or has a powered party.
		MembershipOfferRenderer.render(
			graphics,
			this.font,
			this.offer,
			this.layout,
			this.panelX,
			this.panelY,
			this.statusText(),
			this.creditPreview == null
				&& this.renderedAccount.status()
					== SharingAuthService.Status.SIGNED_IN
				&& (this.renderedAccount.paid()
					|| this.renderedPartyPowered)
		);
	}

	private String statusText() {
		if (this.creditPreview != null) {
			return "Preview only — no credits spent or membership changed.";
		}
		final SharingAuthService.Snapshot account = this.auth.snapshot();
		// Default: the notice, else the selection detail, except PARTY, which shows nothing; the
		// branches below override this for signed-out, powered and paid states.
		String status = this.notice.isBlank()
			? this.offer == MembershipOffer.PARTY ? "" : this.selectionDetail
			: this.notice;
		if (
			account.status() != SharingAuthService.Status.SIGNED_IN
		) {
			status = account.message();
		} else if (this.partyPowered()) {
			status = "Your party is powered. Everyone can join free.";
		} else if (account.paid()) {
			// Party offers report activation while the party membership prompt is visible; other
			// offers get a ready message matched to their type.
			final boolean activating = this.offer == MembershipOffer.PARTY
				&& PartyMembershipPrompt.visible();
			status = activating
				? "Membership active. Activating party sync…"
				: "Membership active. " + (
					this.offer == MembershipOffer.PARTY
						? "Return to your party."
						: this.offer.showsBenefitGrid()
							? "Your benefits are ready."
							: "Continue, then send when you're ready."
				);
		}
		return status;
	}
}
