/*
 * Builds and shows a Paper confirmation dialog with one text field, taking all visible wording
 * from a configuration section. The confirm button passes the entered text to the supplied
 * predicate, while the cancel button carries no action.
 */
package com.obsavex.playerauctions.api.internal;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.Collections;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class DialogUtils {

    public static void openSearchDialog(Player player, Predicate<String> text, ConfigurationSection section) {
        // A missing section is rejected up front. Missing keys inside it fall back to empty
        // strings for title, message, input-title, confirm-button and cancel-button.
        if (section == null) {
            throw new IllegalArgumentException("ConfigurationSection cannot be null.");
        }

        // The input is keyed "search", is 200 wide, starts empty and accepts at most 128
        // characters; both buttons are 100 wide. The click callback is limited to one use, and the
        // boolean the predicate returns is not acted on.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(
                                Component.text(section.getString("title", "")))
                        .body(Collections.singletonList(DialogBody.plainMessage(Component.text(section.getString("message", "")))))
                        .inputs(Collections.singletonList(DialogInput.text("search",
                                Component.text(section.getString("input-title", ""))
                        ).width(200).initial("").maxLength(128).build()))
                        .build()
                )
                .type(DialogType.confirmation(
                        ActionButton.create(
                                Component.text(section.getString("confirm-button", "")),
                                null,
                                100,
                                DialogAction.customClick((response, audience) -> text.test(response.getText("search")), ClickCallback.Options.builder().uses(1).build())),
                        ActionButton.create(
                                Component.text(section.getString("cancel-button", "")),
                                null,
                                100,
                                null)
                ))
        );

        player.showDialog(dialog);
    }

}
