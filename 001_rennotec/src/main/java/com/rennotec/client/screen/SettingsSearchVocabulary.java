/*
 * Builds the extra search keywords for one settings row from its page, section, label and
 * description text. keywords normalizes the four fields and joins them, then runs three alias
 * groups in turn: general and transfer aliases keyed on the whole text, intent aliases keyed
 * mostly on a single field, and label-stylist aliases behind a broad word check. Each matching
 * rule appends a fixed word list through add. Nothing is removed or deduplicated, so the result is
 * a space-separated bag of words that may repeat.
 */
package com.rennotec.client.screen;

final class SettingsSearchVocabulary {
    private SettingsSearchVocabulary() {}

    /**
     * The combined text joins the normalized fields with single spaces, so a multi-word needle
     * tested against it can match across a field boundary, for example where one field ends in
     * "death" and the next starts with "waypoint". The fields are still passed on separately so
     * that a rule can be tied to one of them. The final trim removes only the outer spaces that
     * add leaves; inner double spaces remain.
     */
    static String keywords(String pageLabel, String section, String label, String description) {
        String page = SettingsSearchUtil.normalizeText(pageLabel);
        String sectionText = SettingsSearchUtil.normalizeText(section);
        String labelText = SettingsSearchUtil.normalizeText(label);
        String descriptionText = SettingsSearchUtil.normalizeText(description);
        String text = (page + " " + sectionText + " " + labelText + " " + descriptionText).trim();
        StringBuilder keywords = new StringBuilder();
        addTransferAliases(keywords, text);
        addSettingIntentAliases(keywords, page, sectionText, labelText, descriptionText, text);
        return keywords.toString().trim();
    }

    /**
     * Every rule here tests the whole combined text, so the word may sit in any of the four
     * fields. Several rules can fire for one row: text containing both "export" and "file" gets
     * the send/backup list and the disk/folder list. Matching is by substring, so "key" also fires
     * on any text that contains it, such as "keybind" or "hotkey".
     */
    private static void addTransferAliases(StringBuilder keywords, String text) {
        if (hasAny(text, "import", "load", "open")) add(keywords, "receive restore bring paste upload migrate move transfer from file clipboard");
        if (hasAny(text, "export", "save", "saves")) add(keywords, "send share backup copy download transfer to file clipboard");
        if (hasAny(text, "clipboard")) add(keywords, "copy paste copied send share receive");
        if (hasAny(text, "file", "wwaypoint", "wsettings")) add(keywords, "disk folder browse pick save open load backup restore");
        if (hasAny(text, "preset", "template")) add(keywords, "save saved reusable library manage collection");
        if (hasAny(text, "keybind", "key", "shortcut")) add(keywords, "bind rebind controls hotkey button keyboard mouse");
        if (hasAny(text, "color", "colour")) add(keywords, "hue rgb hex picker swatch tint shade");
        if (hasAny(text, "waypoint", "world", "xaero")) add(keywords, "point marker location coordinate coords migrate transfer share send receive");
    }

    /**
     * Most rules test only the label, so a phrase such as "sort order" found only in a description
     * adds nothing. The exceptions name the section, page or description explicitly, and a few
     * test the combined text. The rules are independent ifs, so one row can collect several lists,
     * and the label-stylist group always runs last.
     */
    private static void addSettingIntentAliases(StringBuilder keywords, String page, String section, String label, String description, String text) {
        if (hasAny(text, "death waypoint", "death waypoints")) {
            add(keywords, "die died dead killed kill loot grave corpse death marker last death death point deathpoint recover items respawn");
        }
        if (hasAny(label, "sort order")) {
            add(keywords, "waypoint list list order order list sort waypoints sorting alphabetical alpha abc az nearest near nearby closest proximity custom manual");
        }
        if (hasAny(label, "ui scale")) {
            add(keywords, "big bigger large larger small smaller tiny medium normal menu size ui size interface size gui scale font size text size too big too small");
        }
        if (hasAny(label, "menu background darkness")) {
            add(keywords, "dark darker darken dim dimmer backdrop background brightness transparent transparency opacity see through");
        }
        if (hasAny(label, "animations")) {
            add(keywords, "less animations fewer animations reduced motion no motion disable animations turn off animations instant snap snappy fast slow motion");
        }
        if (hasAny(label, "open waypoint menu")) {
            add(keywords, "waypoint menu waypoint list open waypoints open list waypoint screen menu key hotkey shortcut show waypoints");
        }
        if (hasAny(label, "clear unlocked")) {
            add(keywords, "delete unlocked remove unlocked clear waypoints purge unlocked unlocked waypoints");
        }
        if (hasAny(section, "hide waypoints") || hasAny(label, "cycle options")) {
            add(keywords, "hide show visibility visible invisible waypoint visibility visibility mode visibility modes labels blocks cycle order");
        }
        if (hasAny(label, "toggle sneak") || hasAny(description, "toggle sneak")) {
            add(keywords, "shift crouch crouching sneak sneaking toggle sneak stay sneaking hold sneak release key cancel crawl crawling");
        }
        if (hasAny(label, "sign gui popup") || hasAny(description, "sign gui popup", "sign editor")) {
            add(keywords, "sign signs sign popup sign editor edit sign disable sign enable sign placing signs stop popup pop up popping up");
        }
        if (hasAny(label, "default label preset")) {
            add(keywords, "default preset new waypoint new waypoints label style appearance label off hidden default label");
        }
        if (hasAny(label, "block through walls", "render through walls")) {
            add(keywords, "through walls wall walls xray visible behind blocks occluded block render render through walls");
        }
        if (hasAny(label, "outline opacity")) {
            add(keywords, "outline transparent transparency opacity alpha border see through fade block outline");
        }
        if (hasAny(label, "fill opacity")) {
            add(keywords, "fill transparent transparency opacity alpha inside see through block fill");
        }
        if (hasAny(label, "outline thickness")) {
            add(keywords, "outline width border thickness thick thin block outline");
        }
        if (hasAny(label, "display mode")) {
            add(keywords, "show block label both label only block only hide hidden render in world visible visibility");
        }
        if (hasAny(label, "override label stylist")) {
            add(keywords, "per type label style use global label stylist ignore global override default label appearance");
        }
        if (hasAny(label, "label height")) {
            add(keywords, "above waypoint above head vertical height raise lower label up down move label");
        }
        if (hasAny(label, "label fade range") || hasAny(label, "fade range")) {
            add(keywords, "fade close near disappear distance hide near close range visibility");
        }
        if (hasAny(page, "quick settings") || hasAny(description, "quick override")) {
            add(keywords, "quick settings quick controls waypoint editor overrides per waypoint editor show controls hide controls");
        }
        if (hasAny(text, "hoplite")) {
            add(keywords, "hoplite uhc event server integration integrations");
        }
        if (hasAny(section, "auto supply drop") || hasAny(text, "supply drop")) {
            add(keywords, "supply drop crate drop airdrop event loot marker waypoint hoplite");
        }
        if (hasAny(section, "auto pick") || hasAny(text, "auto pick")) {
            add(keywords, "auto pick autopick pick item picked item waypoint hoplite");
        }
        if (hasAny(label, "show hidden potion effects")) {
            add(keywords, "hidden potion effects hud status effects particles hide particles show effects");
        }
        if (hasAny(label, "import from xaero", "xaero")) {
            add(keywords, "xaero xero minimap waypoint map import migrate convert old waypoints");
        }
        if (hasAny(label, "factory reset")) {
            add(keywords, "wipe delete everything delete all start over reset all data remove data uninstall clean");
        }
        if (hasAny(page, "templates") || hasAny(section, "templates")) {
            add(keywords, "template templates layout group apply rename edit delete reorder save structure");
        }
        addLabelStylistAliases(keywords, label, description, text);
    }

    /**
     * Returns before any rule is tested unless the combined text contains one of the gate words.
     * The gate is checked on the whole text, while the rules below check only the label. The gate
     * words "text" and "distance" are common, so many rows outside the stylist still reach these
     * rules. Because "scale" is a substring test, a label such as "ui scale" also gets the size
     * aliases here when the gate passes, on top of its own list above.
     */
    private static void addLabelStylistAliases(StringBuilder keywords, String label, String description, String text) {
        if (!hasAny(text, "label", "stylist", "composer", "composition", "preview", "shape", "icon", "distance", "text")) {
            return;
        }
        if (hasAny(label, "hide when near")) {
            add(keywords, "near close close range disappear fade hide nearby too close");
        }
        if (hasAny(label, "show only when facing")) {
            add(keywords, "facing look looking aim crosshair angle point at visibility only while looking");
        }
        if (hasAny(label, "text shadow")) {
            add(keywords, "shadow drop shadow readable readability outline text contrast");
        }
        if (hasAny(label, "icon source")) {
            add(keywords, "icon initial block item source letter first letter");
        }
        if (hasAny(label, "shape type")) {
            add(keywords, "shape circle square diamond triangle marker background badge");
        }
        if (hasAny(label, "preview color", "waypoint color")) {
            add(keywords, "preview colour color sample test swatch waypoint color editor color");
        }
        if (hasAny(label, "scale", "scale all")) {
            add(keywords, "size bigger smaller grow shrink resize label size element size");
        }
        if (hasAny(label, "shorten distance")) {
            add(keywords, "short distance compact distance abbreviate abbreviated 1k 10k");
        }
        if (hasAny(label, "background", "bg opacity", "padding")) {
            add(keywords, "background bg backdrop box label box padding margin transparent opacity");
        }
    }

    /**
     * Each needle goes through the same normalizeText as the fields, so needle and text are
     * compared in one form. Needles that normalize to empty are skipped, because
     * String.contains("") is true for every string and would make any rule fire. Null or blank
     * text returns false, so a rule tied to an empty field never fires. The first needle that
     * matches ends the loop.
     */
    private static boolean hasAny(String text, String... needles) {
        if (text == null || text.isBlank() || needles == null) return false;
        for (String needle : needles) {
            String normalized = SettingsSearchUtil.normalizeText(needle);
            if (!normalized.isEmpty() && text.contains(normalized)) return true;
        }
        return false;
    }

    /**
     * Pads both sides with a space so that consecutive lists never run their words together;
     * keywords trims the outer padding at the end. A null or blank list appends nothing.
     */
    private static void add(StringBuilder keywords, String words) {
        if (words == null || words.isBlank()) return;
        keywords.append(' ').append(words).append(' ');
    }
}
