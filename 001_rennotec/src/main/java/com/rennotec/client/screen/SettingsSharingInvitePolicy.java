/*
 * Builds and drives the "Who can invite me" part of the sharing settings page, where a player lets
 * everyone share with them or keeps a whitelist or block list of players. The build method
 * recreates every widget on each page refresh from the policy last copied out of the editor, and
 * tick polls the account scope and editor version to decide when to ask the screen for a new
 * build. Player lookups and saves run asynchronously. Their results are checked against an account
 * epoch so that a sign-in change, restore or preview switch quietly discards stale work.
 */
package com.rennotec.client.screen;

import com.rennotec.client.LiveBackupRestore;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatAbstractWidget;
import net.minecraft.client.gui.GuiGraphics;
import com.rennotec.client.dev.DeveloperPreviewState;
import com.rennotec.client.sharing.SharingAuthService;
import com.rennotec.client.sharing.SharingAvailability;
import com.rennotec.client.sharing.SharingReceivePolicy;
import com.rennotec.client.sharing.SharingReceivePolicyEditor;
import com.rennotec.client.sharing.SharingReceivePolicyService;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Native client settings for the owned sharing-prevention policy. This slice owns account-scoped service/editor state,
 * server-backed modes and player-row paging.
 */
final class SettingsSharingInvitePolicy {
	/**
	 * Number of player rows shown per page; also the list size above which the paging buttons
	 * appear.
	 */
	private static final int PAGE_SIZE = 4;

	/**
	 * Tracks the session token and restore generation this state belongs to; a change to either
	 * resets the state in syncAccount.
	 */
	private final AccountScope scope = new AccountScope();
	private SharingReceivePolicyService service;
	private SharingReceivePolicy policy;
	private SharingReceivePolicyEditor editor;
	/**
	 * Starts at -1 so the first syncEditor after an account reset always copies the editor's
	 * state.
	 */
	private long editorVersion = -1L;
	private boolean busy;
	private boolean dirty;
	private boolean started;
	private boolean preview;
	/**
	 * Set by refresh and consumed by tick, which asks the screen to rebuild; build never rebuilds
	 * directly.
	 */
	private boolean refreshPending;
	private String query = "";
	private String status = "";
	private int page;
	private UiButton addButton;
	private EditBox usernameField;

	/**
	 * Clears the widget handles first, because the Enter handler and the query responder must
	 * never touch widgets from an earlier build.
	 */
	int build(SettingsScreen screen, int y, int buttonH, int gap) {
		usernameField = null;
		addButton = null;
		y = SettingsContentRows.addSectionSpacer(screen, y, 6);
		y = SettingsContentRows.addHeader(screen, y, "Who can invite me");
		if (SharingAvailability.outdated() && !screen.searchIndexingMode) {
			UiButton unavailable = new UiButton(
				0, 0, 10, buttonH, Component.literal("Unavailable"), () -> {
				}
			).withSharingGate();
			unavailable.active = false;
			screen.putTip(unavailable, SharingAvailability.hint());
			return SettingsContentRows.addSettingRow(
				screen, y, buttonH, gap, "Invitation settings", SharingAvailability.hint(), unavailable
			);
		}
		// While the settings search is indexing or filtering, a fixed inert toggle stands in so
		// the row can be matched without loading the account's policy.
		if (screen.searchIndexingMode || screen.searchFilterMode) {
			return SettingsContentRows.addToggleRow(
				screen, y, buttonH, gap, "Allow sharing from everyone",
				"Turn off to choose a whitelist or block list as your prevention method.",
				() -> true, value -> {
				}, false
			);
		}
		// Account sync must run before editor sync, because a changed account replaces the editor
		// that syncEditor reads.
		syncAccount();
		syncEditor();
		// Loading starts at most once per account scope, since syncAccount is the only place that
		// clears started; a failed load is repeated only through the Retry load button.
		if (!started && !scope.token.isBlank()) this.load(screen);
		String accessDescription = policy == null
			? scope.token.isBlank()
				? "Verify your Minecraft account to manage sharing."
				: "Loading your sharing preferences."
			: editor.allowsEveryone()
				? "Anyone can send you waypoints, presets and folder invitations."
				: "Choose who can share with you below.";
		y = SettingsContentRows.addToggleRow(
			screen, y, buttonH, gap, "Allow sharing from everyone", accessDescription,
			() -> editor == null || editor.allowsEveryone(), value -> {
				this.editor.allowEveryone(value);
				this.syncEditor();
				this.refresh(screen);
			}, policy != null && !preview
		);

		int x = screen.panelLeft + 24;
		int width = screen.panelWidth - 48;
		// With sharing open to everyone, no list is shown; only the status line follows the
		// toggle.
		if (policy != null && editor.allowsEveryone()) return addStatus(screen, x, y, width);
		UiDropdown<Boolean> mode = dropdown(buttonH, policy != null && policy.whitelist(), whitelist -> {
			if (policy != null && policy.whitelist() != whitelist) this.persist(screen, policy.withMode(whitelist));
		});
		mode.active = policy != null && !preview;
		String description = policy == null
			? scope.token.isBlank()
				? "Verify your Minecraft account to manage invitations."
				: "Loading your invitation settings."
			: policy.whitelist()
				? "Only listed players can send you waypoints, presets or folder invitations."
				: "Everyone can send invitations except players on your block list.";
		if (policy != null) {
			y = SettingsContentRows.addSettingRow(screen, y, buttonH, gap, "Prevention method", description, mode);
		}
		if (policy == null) {
			// With no policy loaded, a retry button appears only after a load has started and is
			// no longer in progress; an unverified account gets just the toggle row.
			if (started && !editor.loading()) {
				UiButton retry = new UiButton(
					0, 0, 80, buttonH, Component.literal("Retry load"), () -> {
						this.load(screen);
						this.refresh(screen);
					}
				);
				y = SettingsContentRows.addSettingRow(
					screen, y, buttonH, gap, "Invite settings unavailable", status, retry
				);
			}
			return y;
		}

		String listLabel = (policy.whitelist() ? "Allowed players" : "Blocked players")
			+ " (" + policy.players().size() + ")";
		y = notice(screen, x, y, width, listLabel, 0xFFEAEAEA);
		EditBox username = SearchEditBoxFactory.create(
			screen.screenFont(), x, y, width - 72, 24, Component.literal("Minecraft username")
		);
		usernameField = username;
		username.setHint(Component.literal(policy.whitelist() ? "Username to allow" : "Username to block"));
		username.setMaxLength(16);
		username.setValue(query);
		// Keeps the typed name across rebuilds and re-checks the Add button on every keystroke
		// without waiting for a refresh.
		username.setResponder(value -> {
			query = value;
			if (addButton != null) addButton.active = canAdd();
		});
		username.active = !busy && !preview;
		screen.addSettingsWidget(username);
		addButton = new UiButton(
			x + width - 64, y, 64, 24,
			Component.literal(policy.whitelist() ? "Allow" : "Block"),
			() -> lookupAndAdd(screen), true, UiButton.Style.PRIMARY
		);
		addButton.active = canAdd();
		screen.addSettingsWidget(addButton);
		y += 30;

		// Clamps the page to the last page that has rows. With 9 players, (9 - 1) / 4 = 2, so page
		// 5 becomes 2 and end = min(9, 12) = 9, which shows only index 8. With no players, (0 - 1)
		// / 4 is 0 in integer division, so page stays 0.
		page = Math.max(0, Math.min(page, Math.max(0, (policy.players().size() - 1) / PAGE_SIZE)));
		int end = Math.min(policy.players().size(), (page + 1) * PAGE_SIZE);
		for (int index = page * PAGE_SIZE; index < end; index++) {
			SharingReceivePolicy.Player player = policy.players().get(index);
			int rowY = y;
			screen.addSettingsWidget(new PlayerRow(screen.screenFont(), player, x, rowY, width));
			UiButton remove = new UiButton(
				x + width - 70, rowY + 3, 66, 22, Component.literal("Remove"),
				() -> persist(screen, policy.remove(player))
			);
			remove.active = !preview;
			screen.addSettingsWidget(remove);
			// Each row is 28 tall plus a 4-pixel gap.
			y += 32;
		}
		if (policy.players().isEmpty()) {
			y = notice(
				screen, x, y, width,
				policy.whitelist() ? "Nobody is allowed yet. Add a player above." : "No blocked players.",
				0xFFBFC7D0
			);
		}
		if (policy.players().size() > PAGE_SIZE) {
			UiButton previous = new UiButton(
				x, y, 58, 22, Component.literal("Previous"), () -> {
					page--;
					refresh(screen);
				}
			);
			previous.active = page > 0;
			screen.addSettingsWidget(previous);
			UiButton next = new UiButton(
				x + 64, y, 58, 22, Component.literal("Next"), () -> {
					page++;
					refresh(screen);
				}
			);
			next.active = end < policy.players().size();
			screen.addSettingsWidget(next);
			y += 28;
		}
		return addStatus(screen, x, y, width);
	}

	/**
	 * Skips the default auto-save message. The text turns red only when changes are unsaved and no
	 * save is in flight, which is also the only case that offers Retry save.
	 */
	private int addStatus(SettingsScreen screen, int x, int y, int width) {
		if (!preview && !"Changes save automatically.".equals(status)) {
			y = notice(screen, x, y, width, status, dirty && !editor.saving() ? 0xFFFF9292 : 0xFFBFC7D0);
		}
		if (dirty && !editor.saving() && !preview) {
			UiButton retry = new UiButton(
				x, y, 90, 22, Component.literal("Retry save"), () -> {
					editor.retry();
					syncEditor();
					refresh(screen);
				}, true, UiButton.Style.PRIMARY
			);
			screen.addSettingsWidget(retry);
			y += 28;
		}
		return y;
	}

	/**
	 * Runs only while the sharing page is shown without search, so a refresh queued elsewhere
	 * waits until the user returns here.
	 */
	void tick(SettingsScreen screen) {
		if (screen.page != SettingsScreen.Page.SHARING || screen.isSearchActive()) return;
		boolean accountChanged = syncAccount();
		boolean editorChanged = syncEditor();
		if (accountChanged || editorChanged || refreshPending) {
			refreshPending = false;
			screen.refreshPage();
		}
	}

	boolean handleEnter(SettingsScreen screen, KeyEvent event) {
		if (screen.page != SettingsScreen.Page.SHARING || screen.isSearchActive()
			|| event == null || usernameField == null
			|| screen.getFocused() != usernameField || !usernameField.active) return false;
		// Only these two key codes count as submit. Once the focus checks pass, the event is
		// consumed even when the name is invalid.
		if (event.key() != 40 && event.key() != 88) return false;
		if (canAdd()) lookupAndAdd(screen);
		return true;
	}

	private static UiDropdown<Boolean> dropdown(int height, boolean whitelist, Consumer<Boolean> changed) {
		return new UiDropdown<>(
			0, 0, 160, height, List.of(false, true), whitelist,
			value -> value ? "Whitelist" : "Block list", changed
		);
	}


	/**
	 * Returns true and wipes all per-account state when the token, restore generation or developer
	 * preview state changes. The extra invalidate bumps the epoch even when only the preview state
	 * changed, so any lookup still in flight fails current().
	 */
	private boolean syncAccount() {
		boolean nextPreview = DeveloperPreviewState.membershipPreviewActive();
		if (!scope.update(SharingAuthService.get().sessionToken(), LiveBackupRestore.generation()) && preview == nextPreview)
			return false;
		scope.invalidate();
		service = new SharingReceivePolicyService();
		editor = SharingReceivePolicyService.editor();
		editorVersion = -1L;
		policy = null;
		started = false;
		dirty = false;
		busy = false;
		status = "";
		query = "";
		usernameField = null;
		addButton = null;
		page = 0;
		preview = nextPreview;
		return true;
	}

	/**
	 * Copies policy, dirty flag and status only when the editor's version moves. A pending lookup
	 * keeps its own "Finding" status.
	 */
	private boolean syncEditor() {
		if (editor == null || editorVersion == editor.version()) return false;
		editorVersion = editor.version();
		policy = editor.policy();
		dirty = editor.dirty();
		if (!busy) status = editor.status();
		return true;
	}

	private void load(SettingsScreen screen) {
		started = true;
		editor.load();
		syncEditor();
		this.refresh(screen);
	}

	/**
	 * Captures the epoch and the editor's prevention generation before the async lookup. The
	 * completion runs on the client thread, and the player is added only if the account is
	 * unchanged, sharing is still restricted and the generation has not moved. Otherwise it just
	 * shows the editor's status.
	 */
	private void lookupAndAdd(SettingsScreen screen) {
		if (!canAdd()) return;
		String requestedName = query.trim();
		busy = true;
		status = "Finding " + requestedName + "...";
		long operation = scope.epoch;
		long preventionGeneration = editor.preventionGeneration();
		this.refresh(screen);
		service.lookup(requestedName).whenComplete((player, error) -> Minecraft.getInstance().execute(() -> {
			if (!this.current(operation)) return;
			busy = false;
			if (error != null) {
				status = SharingReceivePolicyService.errorMessage(error);
				this.refresh(screen);
			} else if (!editor.allowsEveryone() && preventionGeneration == editor.preventionGeneration()) {
				SharingReceivePolicy updated = editor.policy().add(player);
				// The reference comparison treats getting the same policy instance back from add
				// as the player already being listed.
				if (updated == policy) {
					status = player.username() + " is already listed.";
					this.refresh(screen);
				} else {
					query = "";
					this.persist(screen, updated);
				}
			} else {
				status = editor.status();
				this.refresh(screen);
			}
		}));
	}

	/**
	 * Hands the new policy to the editor to save. The view updates through the editor's version,
	 * not by assigning policy here.
	 */
	private void persist(SettingsScreen screen, SharingReceivePolicy updated) {
		if (preview) return;
		editor.edit(updated);
		syncEditor();
		this.refresh(screen);
	}

	/**
	 * The query must be 3 to 16 letters, digits or underscores after trimming, and the list must
	 * hold fewer than 100 players. For example "ab" fails, while "Steve_1" passes.
	 */
	private boolean canAdd() {
		return policy != null
			&& !busy
			&& !preview
			&& query.trim().matches("[A-Za-z0-9_]{3,16}")
			&& policy.players().size() < 100;
	}

	/**
	 * Besides matching the scope's epoch and a non-blank token, a lookup result counts only if the
	 * developer preview state still matches the one this state was built under.
	 */
	private boolean current(long operation) {
		return scope.current(operation, SharingAuthService.get().sessionToken(), LiveBackupRestore.generation())
			&& preview == DeveloperPreviewState.membershipPreviewActive();
	}

	/**
	 * Wraps the message to the width and allows lineHeight + 3 per line. Two lines with a line
	 * height of 9 take 24 pixels, and 6 more are added, so the next row starts 30 lower. Null or
	 * blank messages add nothing.
	 */
	private static int notice(SettingsScreen screen, int x, int y, int width, String message, int color) {
		if (message == null || message.isBlank()) return y;
		List<FormattedCharSequence> lines = screen.screenFont().split(Component.literal(message), width);
		int height = lines.size() * (Objects.requireNonNull(screen.screenFont()).lineHeight + 3);
		screen.addSettingsWidget(new TextRow(screen.screenFont(), lines, x, y, width, height, color));
		return y + height + 6;
	}

	/**
	 * Queues a rebuild only when this screen is the open screen on the sharing page without
	 * search, so late async callbacks for a closed screen do nothing.
	 */
	private void refresh(SettingsScreen screen) {
		if (ClientScreenCompat.screen(Minecraft.getInstance()) == screen
			&& screen.page == SettingsScreen.Page.SHARING
			&& !screen.isSearchActive()) refreshPending = true;
	}

	/**
	 * Base for display-only rows, which are inactive and produce no narration.
	 */
	private abstract static class PassiveRow extends CompatAbstractWidget {
		PassiveRow(int x, int y, int width, int height) {
			super(x, y, width, height, Component.empty());
			active = false;
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
		}
	}

	/**
	 * A 28-pixel shaded row with the player's 16-pixel face at a 6-pixel inset and the name to its
	 * right.
	 */
	private static final class PlayerRow extends PassiveRow {
		private final Font font;
		private final SharingReceivePolicy.Player player;

		PlayerRow(Font font, SharingReceivePolicy.Player player, int x, int y, int width) {
			super(x, y, width, 28);
			this.font = font;
			this.player = player;
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
			graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0x401A2026);
			SharePlayerFace.render(graphics, player.username(), player.uuid(), getX() + 6, getY() + 6, 16);
			graphics.drawString(font, player.username(), getX() + 30, getY() + 10, 0xFFEAEAEA, false);
		}
	}

	/**
	 * Draws pre-wrapped lines with the same lineHeight + 3 spacing that notice used to size the
	 * row.
	 */
	private static final class TextRow extends PassiveRow {
		private final Font font;
		private final List<FormattedCharSequence> lines;
		private final int color;

		TextRow(Font font, List<FormattedCharSequence> lines, int x, int y, int width, int height, int color) {
			super(x, y, width, height);
			this.font = font;
			this.lines = lines;
			this.color = color;
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
			int y = getY();
			for (FormattedCharSequence line : lines) {
				graphics.drawString(font, line, getX(), y, color, false);
				y += Objects.requireNonNull(font).lineHeight + 3;
			}
		}
	}

	/**
	 * Epoch counter for account-bound async work. Any token or restore change, or an explicit
	 * invalidate, makes every earlier operation number stale.
	 */
	static final class AccountScope {
		private String token = "";
		private long restore = -1L;
		private long epoch;

		/**
		 * Returns false and leaves the epoch alone when both values are unchanged.
		 */
		boolean update(String nextToken, long nextRestore) {
			if (token.equals(nextToken) && restore == nextRestore) return false;
			token = nextToken;
			restore = nextRestore;
			epoch++;
			return true;
		}

		void invalidate() {
			epoch++;
		}

		boolean current(long operation, String nextToken, long nextRestore) {
			return epoch == operation && !token.isBlank() && token.equals(nextToken) && restore == nextRestore;
		}

		long epoch() {
			return epoch;
		}
	}
}
