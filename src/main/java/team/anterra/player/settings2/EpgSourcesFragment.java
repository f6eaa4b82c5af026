/*
 * Builds the leanback settings screens that list EPG sources and let the user add, edit, reorder,
 * toggle and delete them. The top fragment merges rows from two databases and routes each click to
 * one of four nested fragments. User-entered sources from the channel database's sources table
 * keep their id_source as action id. Operator and playlist rows from the EPG database's epgsources
 * table get negated ids. The edit fragment holds its changes in fields until Apply writes them in
 * one transaction, while the settings and detail fragments write each change to epgsources at
 * once. Child fragments set the shared static needsRefresh flag, and the list rebuilds on its next
 * resume only when that flag is set.
 */
package team.anterra.player.settings2;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.ContentLoader;
import team.anterra.player.OptionLabels;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.StorageFiles;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.overlay.ButtonActionsStylist;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.epgcard.ChoiceFragment;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.DrawableUtils;
import team.anterra.player.util.FileBrowser;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.works.EpgCheckerWork;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class EpgSourcesFragment extends BaseGuidedFragment {
    /**
     * Set to true by child fragments after they change a source. The list fragment reads it in
     * onResume to decide whether to rebuild, and clears it there and in onPause. Being static, it
     * is shared by every instance of every fragment here.
     */
    static boolean needsRefresh;

    /**
     * Editor for a sources-table row of type 'E', used both to add one (argument id 0) and to
     * change one. Edits stay in the fields below and in row descriptions until Apply (id 8) saves
     * them, and Delete (id 9) removes the row. Row ids: 1 name, 2 url, 3 enable, 4 logo, 5 type, 6
     * login, 7 password, 10 refresh hours, 12 pick file, 13 copy file, 14 paste.
     */
    public static class EpgSourceEditFragment extends BaseGuidedFragment {
        /**
         * True while one of the button-row actions 8, 9 or 14 has focus; reset to false each time
         * the action list is created.
         */
        public boolean buttonFocused;
        boolean enabled;
        /**
         * True when the argument id was 0. It decides insert versus update on save, whether the
         * url row is editable, and whether the file rows and the paste button appear.
         */
        boolean isNew;
        boolean logoEnabled;
        String login;
        String password;
        /**
         * Refresh interval in whole hours. The table keeps it as seconds in refreshDescription, so
         * a stored 21600 reads back as 6 and a stored 5400 rounds down to 1.
         */
        Integer refreshHours;
        /**
         * Starts as the argument id. For a new source it is replaced by the id
         * ChannelDatabase.nextSourceId hands out, which becomes id_source on insert.
         */
        Long sourceId;
        /**
         * Defaults to "xmltv" and feeds only the type row's description. The save reads that row's
         * description, not this field.
         */
        String typeApi;
        String url;
        /**
         * Ids 3 and 4, the enable and logo rows, are passed to setActionIds on every resume.
         */
        private int[] hiddenActionIds = new int[]{3, 4};

        /**
         * Packs the source id, url, display name and logo url into the arguments; pass id 0 to
         * open the editor in add mode. onCreateGuidance shows source_name as the title, and
         * onResume loads logo_url into the guidance icon.
         */
        public static EpgSourceEditFragment newInstance(long sourceId, String url, String sourceName, String logoUrl) {
            EpgSourceEditFragment fragment = new EpgSourceEditFragment();
            Bundle args = new Bundle();
            args.putLong("id_source", sourceId);
            args.putString("url", url);
            args.putString("source_name", sourceName);
            args.putString("logo_url", logoUrl);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Locks the login and password rows when the url itself carries credentials. It acts only
         * when both rows exist, which needs the auth feature, and when login and password are both
         * non-empty. A pair from SourceLoader.parseCredentials is copied into the fields and rows
         * and disables both rows; no pair enables them.
         */
        private void refreshAuthEnabled(boolean afterUrlChange) {
            GuidedAction loginAction = findActionById(6L);
            GuidedAction passwordAction = findActionById(7L);
            if (loginAction != null && passwordAction != null && !TextUtils.isEmpty(getLogin()) && !TextUtils.isEmpty(getPassword())) {
                Pair<String, String> parseCredentialsFromUrl = SourceLoader.parseCredentials(getUrl());
                boolean editable;
                if (parseCredentialsFromUrl != null) {
                    // setLogin and setPassword also rewrite the row descriptions and notify the
                    // adapter, so the shown values follow the url.
                    setLogin(parseCredentialsFromUrl.first);
                    setPassword(parseCredentialsFromUrl.second);
                    editable = false;
                } else {
                    editable = true;
                }
                loginAction.setEnabled(editable);
                passwordAction.setEnabled(editable);
            }
        }

        /**
         * Loads the row for the argument id from the channel database, or sets defaults for a new
         * source, and returns the action list. The defaults are an empty url, login and password,
         * enabled and logo on, type xmltv and 0 refresh hours. A missing row leaves these defaults
         * and an empty name. Several rows are enabled only while the source is enabled, which is
         * the same set the enable toggle switches later.
         */
        private List<GuidedAction> buildActions() {
            ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
            stylist.setDefaultChevron(1);
            stylist.setChevronForIds(8, new int[]{3, 4});
            stylist.setChevronForIds(5, new int[]{12, 13});
            Context context = getActivity();
            List<GuidedAction> actions = new ArrayList<>();
            // The version action comes first, so every later row sits one list position after its
            // order in this method.
            actions.add(ApplicationBase.createVersionAction(context));
            SQLiteDatabase sourcesDatabase = ChannelDatabase.getInstance(context).getReadableDatabase();
            this.sourceId = getArguments().getLong("id_source");
            this.isNew = this.sourceId.longValue() == 0L;
            String name = "";
            this.url = "";
            this.login = "";
            this.password = "";
            this.enabled = true;
            this.logoEnabled = true;
            this.typeApi = "xmltv";
            this.refreshHours = 0;
            boolean hasLastModified = false;
            if (this.isNew) {
                // A new source gets its id now so the default name can include it. For example, if
                // the next id is 7, the name is the manual-source label followed by " #7".
                this.sourceId = ChannelDatabase.nextSourceId(context);
                name = getString(R.string.source_epg_manual) + " #" + this.sourceId.toString();
            } else {
                // Only rows of type 'E' match, so an id that belongs to another source type yields
                // no row and the defaults stay.
                Cursor cursor = sourcesDatabase.rawQuery("SELECT * from sources WHERE type=? AND id_source=?", new String[]{"E", this.sourceId.toString()});
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    this.url = cursor.getString(cursor.getColumnIndex("url"));
                    this.login = cursor.getString(cursor.getColumnIndex("login"));
                    this.password = cursor.getString(cursor.getColumnIndex("password"));
                    this.typeApi = cursor.getString(cursor.getColumnIndex("typeapi"));
                    this.enabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                    this.logoEnabled = cursor.getInt(cursor.getColumnIndex("isuse_logo")) == 1;
                    // Stored seconds become whole hours by integer division; for example, 7200
                    // gives 2.
                    this.refreshHours = cursor.getInt(cursor.getColumnIndex("refreshDescription")) / 3600;
                    // hasLastModified gates the name row below, which is enabled only when this is
                    // true and the source is enabled.
                    if (cursor.getLong(cursor.getColumnIndex("last_modifed")) > 0L) {
                        hasLastModified = true;
                    }
                }
                cursor.close();
            }
            // Existing sources rely on feature switches for editing and toggling, while a new
            // source always allows both. Without edit permission the enable row (id 3) is not
            // built, so later code finds it with a null check.
            boolean allowSourceEdit = this.isNew || PlayerFeatures.isUserSourceEditable();
            boolean allowSourceToogle = this.isNew || PlayerFeatures.isUserToggleable();
            if (allowSourceEdit) {
                actions.add(new GuidedAction.Builder(context).id(3L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_enable)).title(getResources().getString(R.string.setting_sources_epg_enable_title)).description(this.enabled ? getString(R.string.on) : getString(R.string.off)).enabled(allowSourceToogle).hasNext(allowSourceToogle).build());
            }
            actions.add(new GuidedAction.Builder(context).id(4L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_logo)).title(getResources().getString(R.string.setting_sources_epg_uselogo_title)).description(this.logoEnabled ? getString(R.string.on) : getString(R.string.off)).enabled(this.enabled).build());
            actions.add(new GuidedAction.Builder(context).id(10L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_refresh)).title(getResources().getString(R.string.setting_sources_epg_refresh_title)).description(this.refreshHours.toString()).enabled(this.enabled).build());
            // Group header rows use this id, and every click handler here returns at once for it.
            actions.add(new GuidedAction.Builder(context).id(-9223372036854775807L).title(getString(R.string.setting_datasource_group).toUpperCase() + ":").build());
            // The type row is read-only, but its description is what Apply saves as typeapi.
            actions.add(new GuidedAction.Builder(context).id(5L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_type_epg)).title(getResources().getString(R.string.setting_sources_epg_typeapi_title)).description(this.typeApi).enabled(false).build());
            // For a new source hasLastModified is false, so the name row starts disabled and keeps
            // its generated default.
            actions.add(new GuidedAction.Builder(context).id(1L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_name)).title(getResources().getString(R.string.setting_sources_epg_name_title)).description(name).enabled(hasLastModified && this.enabled).build());
            // The url can be typed only while adding. For an existing source this row stays
            // disabled and the url stays as loaded.
            actions.add(new GuidedAction.Builder(context).id(2L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_url)).title(getResources().getString(R.string.setting_sources_epg_url_title)).description(getUrlDescription()).enabled(this.isNew).build());
            // The file pick and copy rows exist only in add mode, so code that touches ids 12 and
            // 13 must allow for their absence.
            if (this.isNew) {
                actions.add(new GuidedAction.Builder(context).id(12L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_file)).title(getResources().getString(R.string.setting_sources_epg_sourceselectfile_title)).description(getResources().getString(R.string.setting_sources_epg_sourceselectfile_title_description)).enabled(this.enabled).build());
                actions.add(new GuidedAction.Builder(context).id(13L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_file_clone)).title(getResources().getString(R.string.setting_sources_epg_sourcecopyfile_title)).description(getResources().getString(R.string.setting_sources_epg_sourcecopyfile_title_description)).enabled(this.enabled).build());
            }
            // Auth rows are built only with this feature. Without them, ids 6 and 7 are absent,
            // refreshAuthEnabled does nothing, and Apply leaves login and password out of the
            // saved values.
            if (PlayerFeatures.isAuthVisible()) {
                actions.add(new GuidedAction.Builder(context).id(-9223372036854775807L).title(getString(R.string.setting_auth_group).toUpperCase() + ":").build());
                // The auth type and key rows get no id and stay disabled; they only display
                // information.
                actions.add(new GuidedAction.Builder(context).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_type)).title(context.getString(R.string.setting_sources_authtype_title)).description(context.getString(R.string.auth_type_base)).enabled(false).build());
                actions.add(new GuidedAction.Builder(context).id(6L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_login)).title(getResources().getString(R.string.setting_sources_authlogin_title)).description(getLoginDescription()).enabled(this.enabled).build());
                actions.add(new GuidedAction.Builder(context).id(7L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_pass)).title(getResources().getString(R.string.setting_sources_authpassword_title)).enabled(this.enabled).description(getPasswordDescription()).build());
                actions.add(new GuidedAction.Builder(context).title(context.getString(R.string.setting_sources_authkey_title)).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_key)).description(getActivity().getResources().getString(R.string.not_define)).enabled(false).build());
            }
            return actions;
        }

        /**
         * Updates the field and the url row together. The row text goes through getUrlDescription,
         * so with user urls hidden the row shows nothing even though the field holds the new
         * value.
         */
        public void setUrl(String url) {
            this.url = url;
            findActionById(2L).setDescription(getUrlDescription());
            notifyActionChanged(findActionPositionById(2L));
        }

        /**
         * Needs the login row (id 6) in the list, because its action is used without a null check.
         * In this class it is called from refreshAuthEnabled, which checks first, or from that
         * row's own dialog.
         */
        public void setLogin(String login) {
            this.login = login;
            findActionById(6L).setDescription(getLoginDescription());
            notifyActionChanged(findActionPositionById(6L));
        }

        /**
         * Same contract as setLogin, for the password row (id 7).
         */
        public void setPassword(String password) {
            this.password = password;
            findActionById(7L).setDescription(getPasswordDescription());
            notifyActionChanged(findActionPositionById(7L));
        }

        public String getUrl() {
            return this.url;
        }

        /**
         * Returns null when the user-url feature is off, which hides the url. Otherwise it returns
         * the url, or the not-defined label when the url is empty.
         */
        public String getUrlDescription() {
            if (!PlayerFeatures.isUserUrlVisible()) {
                return null;
            }
            return !TextUtils.isEmpty(this.url) ? this.url : getActivity().getResources().getString(R.string.not_define);
        }

        public String getLogin() {
            return this.login;
        }

        /**
         * Falls back to the not-defined label for a null or empty login. The field is left
         * unchanged, so Apply saves the raw value and not the label.
         */
        public String getLoginDescription() {
            return !TextUtils.isEmpty(this.login) ? this.login : getActivity().getResources().getString(R.string.not_define);
        }

        public String getPassword() {
            return this.password;
        }

        public String getPasswordDescription() {
            return !TextUtils.isEmpty(this.password) ? this.password : getActivity().getResources().getString(R.string.not_define);
        }

        /**
         * Builds the rows and clears buttonFocused, since focus tracking starts over with the new
         * list.
         */
        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.addAll(buildActions());
            this.buttonFocused = false;
        }

        /**
         * Apply is always offered. Delete appears only for an existing source. Paste appears only
         * when adding and only if the clipboard holds text when the buttons are built.
         */
        @Override
        public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity()).id(8L).title(getString(R.string.apply)).build());
            if (!this.isNew) {
                actions.add(new GuidedAction.Builder(getActivity()).id(9L).title(getString(R.string.del)).build());
            } else if (CommonUtils.clipboardHasText(getActivity())) {
                actions.add(new GuidedAction.Builder(getActivity()).id(14L).title(getString(R.string.paste)).build());
            }
        }

        @Override
        public GuidedActionsStylist onCreateButtonActionsStylist() {
            return new ButtonActionsStylist();
        }

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // Reads add mode from the argument id, the same test buildActions uses. The title is
            // the fixed add label or the source_name argument.
            boolean isNewSource = getArguments().getLong("id_source") == 0L;
            String title = isNewSource ? getString(R.string.setting_sources_epg_add_title) : getArguments().getString("source_name");
            String description = isNewSource ? getString(R.string.setting_sources_epg_add_title_description) : getString(R.string.setting_sources_epg_edit_title_description);
            return new GuidanceStylist.Guidance(title, description, getString(R.string.setting_sources_epg_title), AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_epg_manual));
        }

        /**
         * Dispatches by row id. The text rows (1, 6, 7) fill title, description, buttons, default
         * text and callback, then break to the shared showTextInputDialog at the end. The url and
         * refresh rows open showSingleInputDialog with their own input type and return. The
         * toggle, file, save, delete and paste cases return after their own work.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == -9223372036854775807L) return; // group header
            final Context context = getActivity();
            // The name has no field of its own, so it is taken from the name row's description.
            // Apply saves whatever text this row currently shows.
            String name = findActionById(1L).getDescription().toString();
            String url = getUrl();
            // The guidance title is passed on as the header of the child screens opened below.
            String header = getGuidanceStylist().getTitleView().getText().toString();
            int actionId = (int) action.getId();
            // Only the Apply and Delete cases write through this handle.
            SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
            String title;
            String description;
            String yes;
            String no;
            String defText;
            DialogHelper.InputCallback cb;
            switch (actionId) {
                case 1:
                    title = context.getString(R.string.setting_sources_epg_name_title);
                    description = context.getString(R.string.setting_sources_epg_name_title_description);
                    yes = context.getResources().getString(R.string.save);
                    no = context.getResources().getString(R.string.cancel);
                    defText = findActionById(1L).getDescription().toString();
                    cb = new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String text) {
                            // Text rejected by CommonUtils.hasNoQuotes shows an error toast, and
                            // returning false refuses it.
                            if (!CommonUtils.hasNoQuotes(text)) {
                                ToastUtils.showErrorRes(context, R.string.invalid_source_name);
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public void accept(String text) {
                            // The accepted name is kept only in the row description, which is
                            // where Apply reads it.
                            findActionById(1L).setDescription(text);
                            notifyActionChanged(findActionPositionById(1L));
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                    break;
                case 2:
                    title = context.getString(R.string.setting_sources_epg_url_title);
                    description = context.getString(R.string.setting_sources_epg_url_title_description);
                    yes = context.getResources().getString(R.string.save);
                    no = context.getResources().getString(R.string.cancel);
                    defText = getUrl();
                    cb = new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String text) {
                            // Text that CommonUtils.isValidSource refuses shows an error toast and
                            // is not accepted.
                            if (!CommonUtils.isValidSource(text)) {
                                ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public void accept(String text) {
                            if (CommonUtils.isStreamUrl(text)) {
                                ContentLoader.isConnected();
                            }
                            // After the url changes, refreshAuthEnabled runs so that credentials
                            // in the new url replace login and password and lock their rows.
                            setUrl(text);
                            refreshAuthEnabled(true);
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                    // text input of URI variation without suggestions
                    DialogHelper.showSingleInputDialog(context, title, description, "", yes, no, defText, 524305, cb);
                    return;
                case 3: {
                    // The toggle starts from the current field value. The listener maps choice 0
                    // to on and any other choice to off.
                    ChoiceFragment epgEnable = ChoiceFragment.newToggleInstance(header, getResources().getString(R.string.setting_sources_epg_enable_title), getResources().getString(R.string.setting_sources_epg_enable_title_description), getResources().getString(R.string.setting_sources_epg_enable_content_description), Integer.valueOf(R.drawable.ic_guideaction_source_enable), null, Boolean.valueOf(this.enabled), null);
                    epgEnable.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int result, Bundle arguments) {
                            // Only the field changes here. The enable row's on/off text is
                            // rewritten in onResume when this editor comes back to the front.
                            EpgSourceEditFragment.this.enabled = result == 0;
                            // Rows 4, 1, 2 and 10 are always built, so they are used directly.
                            // Rows 12 and 13 exist only in add mode, and rows 6 and 7 only with
                            // auth shown, hence the null checks.
                            findActionById(4L).setEnabled(EpgSourceEditFragment.this.enabled);
                            findActionById(1L).setEnabled(EpgSourceEditFragment.this.enabled);
                            findActionById(2L).setEnabled(EpgSourceEditFragment.this.enabled);
                            findActionById(10L).setEnabled(EpgSourceEditFragment.this.enabled);
                            GuidedAction _action = findActionById(12L);
                            if (_action != null) {
                                _action.setEnabled(EpgSourceEditFragment.this.enabled);
                            }
                            _action = findActionById(13L);
                            if (_action != null) {
                                _action.setEnabled(EpgSourceEditFragment.this.enabled);
                            }
                            _action = findActionById(6L);
                            if (_action != null) {
                                _action.setEnabled(EpgSourceEditFragment.this.enabled);
                            }
                            _action = findActionById(7L);
                            if (_action != null) {
                                _action.setEnabled(EpgSourceEditFragment.this.enabled);
                            }
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), epgEnable);
                    return;
                }
                case 4: {
                    ChoiceFragment epgLogo = ChoiceFragment.newToggleInstance(header, getResources().getString(R.string.setting_sources_epg_uselogo_title), getResources().getString(R.string.setting_sources_epg_uselogo_title_description), getResources().getString(R.string.setting_sources_epg_uselogo_content_description), Integer.valueOf(R.drawable.ic_guideaction_source_logo), null, Boolean.valueOf(this.logoEnabled), null);
                    epgLogo.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int result, Bundle arguments) {
                            // As with the enable toggle, only the field changes; onResume updates
                            // the logo row text.
                            EpgSourceEditFragment.this.logoEnabled = result == 0;
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), epgLogo);
                    return;
                }
                case 6:
                    title = context.getString(R.string.login);
                    description = context.getString(R.string.login_description);
                    yes = context.getResources().getString(R.string.save);
                    no = context.getResources().getString(R.string.cancel);
                    // The dialog starts from the raw login, which may be empty, and not from the
                    // not-defined label.
                    defText = getLogin();
                    cb = new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String text) {
                            // Any text, including an empty one, is accepted for the login.
                            return true;
                        }

                        @Override
                        public void accept(String text) {
                            setLogin(text);
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                    break;
                case 7:
                    title = context.getString(R.string.password);
                    description = context.getString(R.string.password_description);
                    yes = context.getResources().getString(R.string.save);
                    no = context.getResources().getString(R.string.cancel);
                    // The dialog is seeded with the stored password, and any text is accepted.
                    defText = getPassword();
                    cb = new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String text) {
                            return true;
                        }

                        @Override
                        public void accept(String text) {
                            setPassword(text);
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                    break;
                case 8:
                    // Checks run in this order: empty name, empty url, then, for a new source, a
                    // url EpgDatabase already has. Each failure shows a toast, moves the selection
                    // to list position 1 or 2, and saves nothing.
                    if (TextUtils.isEmpty(name)) {
                        ToastUtils.showErrorRes(getActivity(), R.string.empty_epg_name);
                        setSelectedActionPosition(1);
                        return;
                    } else if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("")) {
                        ToastUtils.showErrorRes(getActivity(), R.string.empty_epg_url);
                        setSelectedActionPosition(2);
                        return;
                    } else if (!this.isNew || !EpgDatabase.hasUrl(getActivity(), url)) {
                        // The insert or update runs in a non-exclusive transaction. The finally
                        // block logs and ends it whether or not the write succeeded, and without
                        // setTransactionSuccessful the change is rolled back.
                        db.beginTransactionNonExclusive();
                        try {
                            ContentValues cv = new ContentValues();
                            cv.put("name", name);
                            cv.put("url", url);
                            // Login and password are put only when their rows exist, so with auth
                            // hidden an update leaves the stored columns untouched.
                            if (findActionById(6L) != null) {
                                cv.put("login", getLogin());
                            }
                            if (findActionById(7L) != null) {
                                cv.put("password", getPassword());
                            }
                            cv.put("typeapi", findActionById(5L).getLabel2().toString());
                            cv.put("enable", Boolean.valueOf(this.enabled));
                            cv.put("isuse_logo", Boolean.valueOf(this.logoEnabled));
                            // Hours become seconds, so 6 hours is stored as 21600.
                            cv.put("refreshDescription", Integer.valueOf(this.refreshHours.intValue() * 3600));
                            // Every save clears last_modifed. That also clears the value that
                            // enables the name row the next time this editor opens.
                            cv.put("last_modifed", Integer.valueOf(0));
                            if (this.isNew) {
                                cv.put("type", "E");
                                cv.put("id_source", this.sourceId);
                                cv.put("visible", Integer.valueOf(1));
                                // A new source gets priority id + 1000; for example, id 7 gets
                                // 1007. The sort screen later overwrites priorities with list
                                // positions.
                                cv.put("priority", Long.valueOf(this.sourceId.longValue() + 1000L));
                                db.insert("sources", null, cv);
                            } else {
                                // The update matches on both id_source and type 'E', so rows of
                                // other types with the same id are not touched.
                                db.update("sources", cv, "id_source=? AND type=?", new String[]{this.sourceId.toString(), "E"});
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            Log.w("ANTERRA:FSourcesEpg", "New/update EPG " + this.sourceId);
                            db.endTransaction();
                        }
                        // After the write, the list is marked for a rebuild, the editor closes,
                        // and a refresh is flagged and started. For an existing source,
                        // EpgDatabase.resetSource then runs with its id and current url.
                        EpgSourcesFragment.needsRefresh = true;
                        getFragmentManager().popBackStack();
                        SettingsPrefs.flagRefreshNeeded();
                        ContentLoader.refreshEpgSources(getActivity());
                        if (!this.isNew) {
                            EpgDatabase.resetSource(context, this.sourceId.longValue(), this.url);
                        }
                        return;
                    } else {
                        ToastUtils.showErrorRes(getActivity(), R.string.empty_epg_exist);
                        setSelectedActionPosition(2);
                        return;
                    }
                case 9:
                    db.beginTransactionNonExclusive();
                    try {
                        // Delete removes only the sources row. Unlike Apply, it makes no
                        // resetSource call.
                        db.delete("sources", "id_source=? AND type=?", new String[]{this.sourceId.toString(), "E"});
                        db.setTransactionSuccessful();
                    } finally {
                        Log.w("ANTERRA:FSourcesEpg", "Delete EPG: " + this.sourceId);
                        db.endTransaction();
                    }
                    EpgSourcesFragment.needsRefresh = true;
                    getFragmentManager().popBackStack();
                    SettingsPrefs.flagRefreshNeeded();
                    ContentLoader.refreshEpgSources(getActivity());
                    return;
                case 10:
                    title = context.getString(R.string.setting_sources_epg_refresh_title);
                    description = context.getString(R.string.setting_sources_epg_refresh_title_description);
                    yes = context.getResources().getString(R.string.save);
                    no = context.getResources().getString(R.string.cancel);
                    // The current hours are the default text, and the dialog uses numeric input
                    // type 2.
                    defText = String.valueOf(this.refreshHours);
                    cb = new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String text) {
                            return true;
                        }

                        @Override
                        public void accept(String text) {
                            // Text that does not parse, such as an empty entry, sets the interval
                            // to 0 instead of keeping the old value.
                            try {
                                refreshHours = Integer.parseInt(text);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                refreshHours = 0;
                            }
                            findActionById(10L).setDescription(String.valueOf(refreshHours));
                            notifyActionChanged(findActionPositionById(10L));
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                    // numeric input
                    DialogHelper.showSingleInputDialog(context, title, description, "", yes, no, defText, 2, cb);
                    return;
                case 12: {
                    ToastUtils.showWarningRes(context, R.string.toast_load_from_file);
                    // Opens a file browser filtered to zip, gz, xml and xmltv names, starting at
                    // the current url, with the guidance title as its header.
                    FileBrowserFragment fragment = FileBrowserFragment.newInstance(getGuidanceStylist().getTitleView().getText().toString(), getString(R.string.setting_sources_epg_sourceselectfile_title), getString(R.string.setting_sources_epg_sourceselectfile_title_description), getString(R.string.setting_sources_epg_sourceselectfile_content_description), "zip|gz|xml|xmltv", url);
                    fragment.setFileSelectListener(new FileBrowserFragment.FileSelectListener() {
                        @Override
                        public void onFileSelected(File folder, FileBrowser.FileEntry selectedFile) {
                            // The path is built as folder + "/" + name and checked again with
                            // isValidSource. On success the browser is popped before the url is
                            // set, so the editor is back on top when its row updates.
                            String filename = folder.toString() + "/" + selectedFile.getName();
                            if (!CommonUtils.isValidSource(filename)) {
                                ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                                return;
                            }
                            getFragmentManager().popBackStack();
                            setUrl(filename);
                        }

                        @Override
                        public void onFileLongSelected(File folder, FileBrowser.FileEntry selectedFile) {
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), fragment);
                    return;
                }
                case 13: {
                    // Works like the pick row, except that the chosen file is copied into the
                    // saved EPG file location and the copy's path becomes the url.
                    FileBrowserFragment copyFragment = FileBrowserFragment.newInstance(getGuidanceStylist().getTitleView().getText().toString(), getString(R.string.setting_sources_epg_sourcecopyfile_title), getString(R.string.setting_sources_epg_sourcecopyfile_title_description), getString(R.string.setting_sources_epg_sourcecopyfile_content_description), "zip|gz|xml|xmltv", url);
                    copyFragment.setFileSelectListener(new FileBrowserFragment.FileSelectListener() {
                        @Override
                        public void onFileSelected(File parentDir, FileBrowser.FileEntry selectedFile) {
                            if (!CommonUtils.isValidSource(parentDir.toString() + "/" + selectedFile.getName())) {
                                ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                                return;
                            }
                            getFragmentManager().popBackStack();
                            String file = selectedFile.getName();
                            File src = new File(parentDir, file);
                            String ext = StringUtils.getExtension(file);
                            // Builds a name template. For "guide.xml" the extension is "xml" and
                            // the template is "guide-copy{s}.xml". String.replace rewrites every
                            // ".xml" in the name, not only the last one.
                            String newFilename = file.replace("." + ext, "-copy{s}." + ext);
                            int counter = 1;
                            File copy = null;
                            boolean copyFound = true;
                            // look for the first free numbered copy name
                            while (copyFound) {
                                // Tries guide-copy1.xml, then guide-copy2.xml, and so on. The
                                // first name with no existing file receives the copy and ends the
                                // loop, so earlier copies are never overwritten.
                                copy = StorageFiles.getSavedEpgFile(newFilename.replace("{s}", String.valueOf(counter)));
                                if (!copy.exists()) {
                                    copyFound = false;
                                    CommonUtils.copyFile(src, copy);
                                }
                                counter++;
                            }
                            if (copy != null) {
                                setUrl(copy.getAbsolutePath());
                            }
                        }

                        @Override
                        public void onFileLongSelected(File parentDir, FileBrowser.FileEntry selectedFile) {
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), copyFragment);
                    return;
                }
                case 14:
                    // Paste checks the clipboard again, since it may have changed after the button
                    // was built. Invalid text shows an error toast and the url stays as it was.
                    if (CommonUtils.clipboardHasText(context)) {
                        String text = CommonUtils.getClipboardText(context);
                        if (CommonUtils.isValidSource(text)) {
                            setUrl(text);
                            return;
                        }
                        ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                    }
                    return;
                default:
                    return;
            }
            DialogHelper.showTextInputDialog(context, title, description, "", yes, no, defText, cb);
        }

        @Override
        public void onGuidedActionFocused(GuidedAction action) {
            super.onGuidedActionFocused(action);
            long actionId = action.getId();
            // Records whether focus is in the button row (apply, delete or paste).
            this.buttonFocused = actionId == 8L || actionId == 9L || actionId == 14L;
        }

        /**
         * Re-derives the enable and logo row texts from the fields, because the choice listeners
         * change only the fields while the choice screen covers this editor.
         * OptionLabels.getOnOffLabels is indexed 0 for on and 1 for off. The enable row may be
         * absent, hence the check. When the logo_url argument is set, it is loaded into the
         * guidance icon.
         */
        @Override
        public void onResume() {
            super.onResume();
            GuidedAction action = findActionById(3L);
            if (action != null) {
                action.setDescription(OptionLabels.getOnOffLabels()[!this.enabled ? 1 : 0]);
                notifyActionChanged(findActionPositionById(3L));
            }
            action = findActionById(4L);
            if (action != null) {
                action.setDescription(OptionLabels.getOnOffLabels()[!this.logoEnabled ? 1 : 0]);
                notifyActionChanged(findActionPositionById(4L));
            }
            setActionIds(this.hiddenActionIds);
            String picture = getArguments().getString("logo_url");
            if (!TextUtils.isEmpty(picture)) {
                ImageLoader.getInstance().load(picture, getGuidanceStylist().getIconView());
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs after the rows exist, so a url with embedded credentials locks the auth rows as
            // soon as the editor appears.
            refreshAuthEnabled(false);
            int descriptionId = R.string.setting_sources_epg_edit_content_description;
            if (getArguments().getLong("id_source") == 0L) {
                descriptionId = R.string.setting_sources_epg_add_content_description;
            }
            setContentDescription(getResources().getString(descriptionId));
        }
    }

    /**
     * Settings screen for one epgsources row, looked up by id_epgsource and opened from the list
     * row with id 2147483647. Unlike the editor, each change is written to EpgDatabase at once and
     * sets needsRefresh. The rows are rebuilt from the database on every resume so they show what
     * was stored. Rows: 1 enable (only if DVB sources are visible), 2 logo, 3 refresh hours.
     */
    public static class EpgSourceSettingsFragment extends BaseGuidedFragment {
        private int[] hiddenActionIds = new int[]{1, 2};

        public static EpgSourceSettingsFragment newInstance(long sourceId, String url, String sourceName) {
            EpgSourceSettingsFragment fragment = new EpgSourceSettingsFragment();
            Bundle args = new Bundle();
            args.putLong("id_source", sourceId);
            args.putString("url", url);
            args.putString("source_name", sourceName);
            fragment.setArguments(args);
            return fragment;
        }

        private List<GuidedAction> buildActions() {
            ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
            stylist.setDefaultChevron(1);
            stylist.setChevronForIds(0, new int[]{1});
            Context context = getActivity();
            List<GuidedAction> actions = new ArrayList<>();
            actions.add(ApplicationBase.createVersionAction(context));
            long sourceId = getArguments().getLong("id_source");
            boolean isEnabled = true;
            boolean isUseLogo = true;
            Integer refreshDescription = 0;
            // A missing row leaves the defaults: enabled, logo on and 0 hours. Seconds become
            // hours by integer division, as in the editor.
            Cursor cursor = EpgDatabase.getInstance(getActivity()).getReadableDatabase().rawQuery("SELECT enable, isuse_logo, refreshDescription, login, password FROM epgsources WHERE id_epgsource=" + sourceId, null);
            SourceLoader.parseCredentials(getArguments().getString("url"));
            if (cursor.moveToFirst()) {
                isEnabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                isUseLogo = cursor.getInt(cursor.getColumnIndex("isuse_logo")) == 1;
                refreshDescription = cursor.getInt(cursor.getColumnIndex("refreshDescription")) / 3600;
            }
            cursor.close();
            // The enable row is clickable and shows a next arrow only when the DVB action feature
            // is on; otherwise it is shown read-only.
            boolean isEnabledAction = PlayerFeatures.isDvbActionEnabled();
            if (PlayerFeatures.isDvbSourcesVisible()) {
                actions.add(new GuidedAction.Builder(context).id(1L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_enable)).title(getResources().getString(R.string.setting_sources_epg_enable_title)).description(isEnabled ? getString(R.string.on) : getString(R.string.off)).enabled(isEnabledAction).hasNext(isEnabledAction).build());
            }
            // The logo and refresh rows are enabled only while the stored source is enabled.
            actions.add(new GuidedAction.Builder(context).id(2L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_logo)).title(getResources().getString(R.string.setting_sources_epg_uselogo_title)).description(isUseLogo ? getString(R.string.on) : getString(R.string.off)).hasNext(true).enabled(isEnabled).build());
            actions.add(new GuidedAction.Builder(context).id(3L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_refresh)).title(getResources().getString(R.string.setting_sources_epg_refresh_title)).description(refreshDescription.toString()).enabled(isEnabled).build());
            return actions;
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.addAll(buildActions());
        }

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getArguments().getString("source_name"), getResources().getString(R.string.setting_sources_epg_edit_title_description), getResources().getString(R.string.setting_sources_epg_title), AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_sources_epg_dvb));
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            Context context = getActivity();
            // The id is narrowed to int and used in the update clauses below.
            final int epgId = (int) getArguments().getLong("id_source");
            String header = getGuidanceStylist().getTitleView().getText().toString();
            // The current enable and logo flags are read from the database on each click, so each
            // toggle starts from the stored value and not from the row text.
            Cursor cursor = EpgDatabase.getInstance(getActivity()).getReadableDatabase().rawQuery("SELECT enable, isuse_logo, url FROM epgsources WHERE id_epgsource=" + epgId, null);
            boolean isEnabled = true;
            boolean isUseLogo = true;
            if (cursor.moveToFirst()) {
                isEnabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                isUseLogo = cursor.getInt(cursor.getColumnIndex("isuse_logo")) == 1;
            }
            cursor.close();
            switch ((int) action.getId()) {
                case 1: {
                    ChoiceFragment fragment1 = ChoiceFragment.newToggleInstance(header, getResources().getString(R.string.setting_sources_epg_enable_title), getResources().getString(R.string.setting_sources_epg_enable_title_description), getResources().getString(R.string.setting_sources_epg_enable_content_description), Integer.valueOf(R.drawable.ic_guideaction_source_enable), null, Boolean.valueOf(isEnabled), null);
                    fragment1.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int result, Bundle arguments) {
                            SQLiteDatabase writableDatabase = EpgDatabase.getInstance(getActivity()).getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            // Choice 0 stores 1 (on) and any other choice stores 0. last_modifed
                            // is reset to 0 in the same update.
                            cv.put("enable", Integer.valueOf(result == 0 ? 1 : 0));
                            cv.put("last_modifed", Integer.valueOf(0));
                            writableDatabase.update("epgsources", cv, "id_epgsource=" + epgId, null);
                            // No row is changed here. onResume rebuilds the rows from the database
                            // when this screen returns to the front.
                            SettingsPrefs.flagRefreshNeeded();
                            EpgSourcesFragment.needsRefresh = true;
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), fragment1);
                    return;
                }
                case 2: {
                    ChoiceFragment fragment = ChoiceFragment.newToggleInstance(header, getResources().getString(R.string.setting_sources_epg_uselogo_title), getResources().getString(R.string.setting_sources_epg_uselogo_title_description), getResources().getString(R.string.setting_sources_epg_uselogo_content_description), Integer.valueOf(R.drawable.ic_guideaction_source_logo), null, Boolean.valueOf(isUseLogo), null);
                    fragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int result, Bundle arguments) {
                            SQLiteDatabase writableDatabase = EpgDatabase.getInstance(getActivity()).getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            // Same mapping for the logo flag, without touching last_modifed.
                            cv.put("isuse_logo", Integer.valueOf(result == 0 ? 1 : 0));
                            writableDatabase.update("epgsources", cv, "id_epgsource=" + epgId, null);
                            SettingsPrefs.flagRefreshNeeded();
                            EpgSourcesFragment.needsRefresh = true;
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), fragment);
                    return;
                }
                case 3:
                    // numeric input
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_sources_epg_refresh_title), context.getString(R.string.setting_sources_epg_refresh_title_description), "", context.getResources().getString(R.string.save), context.getResources().getString(R.string.cancel), findActionById(3L).getDescription().toString(), 2, new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String text) {
                            return true;
                        }

                        @Override
                        public void accept(String text) {
                            int epgId = (int) getArguments().getLong("id_source");
                            try {
                                // The hours are stored as seconds, so 12 becomes 43200. Text that
                                // fails to parse is only logged, and the stored value and row text
                                // stay unchanged. On success, EpgCheckerWork.requestDelayedWork is
                                // called after the row text is updated.
                                int hours = Integer.parseInt(text);
                                SQLiteDatabase writableDatabase = EpgDatabase.getInstance(getActivity()).getWritableDatabase();
                                ContentValues cv = new ContentValues();
                                cv.put("refreshDescription", Integer.valueOf(hours * 3600));
                                writableDatabase.update("epgsources", cv, "id_epgsource=" + epgId, null);
                                findActionById(3L).setDescription(String.valueOf(hours));
                                notifyActionChanged(findActionPositionById(3L));
                                EpgCheckerWork.requestDelayedWork();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    return;
                default:
                    return;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilds the list from the database every time, because the toggle listeners write
            // only to the database and never touch the rows.
            setActions(buildActions());
            setActionIds(this.hiddenActionIds);
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_sources_epg_edit_content_description);
        }
    }

    /**
     * Lets the user reorder enabled EPG sources. The first click picks a row, moving focus then
     * carries it by swapping it with each newly focused row, and a second click drops it. If any
     * row was dropped, onDestroy writes each row's list position as its priority to both
     * databases.
     */
    public static class EpgSourceSortFragment extends BaseGuidedFragment {
        /**
         * Set when a picked row is dropped, even if it never moved, and gates the priority write
         * in onDestroy.
         */
        boolean dirty;
        /**
         * -1 means no row is picked; any other value is the id of the row being moved.
         */
        long selectedId = -1L;
        /**
         * Last focused position. While a row is being moved, that row sits at this position.
         */
        int selectedPosition = 0;
        /**
         * Maps action id to url and is filled while loading; onDestroy uses it to match
         * sources-table rows by url.
         */
        HashMap<Long, String> urls = new HashMap<>();

        /**
         * Reports every pair of items as different. It is installed only around the in-place swap
         * in onGuidedActionFocused.
         */
        DiffCallback<GuidedAction> diffCallback = new DiffCallback<GuidedAction>() {
            @Override
            public boolean areContentsTheSame(@NonNull GuidedAction oldItem, @NonNull GuidedAction item) {
                return false;
            }

            @Override
            public boolean areItemsTheSame(@NonNull GuidedAction oldItem, @NonNull GuidedAction item) {
                return false;
            }
        };
        /**
         * Any message, whatever its what value, moves the selection back to selectedPosition;
         * postSelectionUpdate only sends what=1.
         */
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message m) {
                setSelectedActionPosition(selectedPosition);
                return true;
            }
        });

        /**
         * Builds one row per source returned by querySources, so only enabled rows of allowed
         * types appear, in priority order. The url is shown for operator rows (EO, PO) under the
         * operator-url feature and for all others under the user-url feature. When debug messages
         * are on, titles carry the id prefix.
         */
        public List<GuidedAction> loadSortActions() {
            ((ChevronActionsStylist) getGuidedActionsStylist()).setDefaultChevron(9);
            Context context = getActivity();
            List<GuidedAction> actions = new ArrayList<>();
            Cursor cursor = EpgSourcesFragment.querySources(EpgDatabase.getInstance(context).getReadableDatabase());
            if (cursor.moveToFirst()) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndex("id_epgsource"));
                    String sourceType = cursor.getString(cursor.getColumnIndex("type"));
                    String title = cursor.getString(cursor.getColumnIndex("name"));
                    boolean isEnabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                    String logo = cursor.getString(cursor.getColumnIndex("logo"));
                    boolean isUrlVisible;
                    if (sourceType.equals("EO") || sourceType.equals("PO")) {
                        isUrlVisible = PlayerFeatures.isOperatorUrlVisible();
                    } else {
                        isUrlVisible = PlayerFeatures.isUserUrlVisible();
                    }
                    urls.put(id, cursor.getString(cursor.getColumnIndex("url")));
                    // checkSetId(1) puts every row in the same check set, so leanback treats them
                    // as one radio group. getSourceIcon receives ChannelDatabase.isAdvancedType of
                    // the row's type.
                    actions.add(new GuidedAction.Builder(context).id(id).title(EpgSourcesFragment.formatSourceTitle(String.valueOf(id), title)).description(isUrlVisible ? cursor.getString(cursor.getColumnIndex("url")) : null).icon(EpgSourcesFragment.getSourceIcon(context, cursor.getString(cursor.getColumnIndex("typeapi")), ChannelDatabase.isAdvancedType(sourceType), isEnabled)).checkSetId(1).build());
                    if (!TextUtils.isEmpty(logo)) {
                        loadActionLogo(id, logo, isEnabled);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return actions;
        }

        /**
         * Restarts a 200 ms timer. Removing any pending what=1 first means a burst of focus moves
         * ends in a single selection reset, 200 ms after the last move.
         */
        public void postSelectionUpdate() {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 200L);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.addAll(loadSortActions());
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.setting_sources_epg_sort_title), getString(R.string.setting_sources_epg_sort_title_description), getString(R.string.setting_sources_epg_title), AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_sort));
        }

        @Override
        public void onDestroy() {
            // Pending selection resets are dropped first so that none runs on a destroyed
            // fragment. Priorities are saved here, on leaving the screen, and not at each drop.
            handler.removeMessages(1);
            super.onDestroy();
            if (this.dirty) {
                SQLiteDatabase epgSourcesDb = EpgDatabase.getInstance(getActivity()).getWritableDatabase();
                SQLiteDatabase sourcesDb = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
                // Priority is the list position, 0 upward. Sources are updated by the url read
                // when the list was built.
                for (int i = 0; i < getActions().size(); i++) {
                    String priority = String.valueOf(i);
                    epgSourcesDb.execSQL("UPDATE epgsources SET priority=? WHERE id_epgsource=?", new String[]{priority, String.valueOf(getActions().get(i).getId())});
                    // For example, the third row gets priority 2 in epgsources by its id and in
                    // sources by the url recorded for that id.
                    sourcesDb.execSQL("UPDATE sources SET priority=? WHERE url=?", new String[]{priority, urls.get(getActions().get(i).getId())});
                }
            }
        }

        /**
         * Toggles between pick and drop. The picked id is read from the selected position, not
         * from the clicked action, and the checked mark shows which row is in hand. Each click
         * sets needsRefresh so the list rebuilds on return.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (this.selectedId == -1L) {
                this.selectedId = getActions().get(getSelectedActionPosition()).getId();
                action.setChecked(true);
            } else {
                this.selectedId = -1L;
                action.setChecked(false);
                this.dirty = true;
            }
            notifyActionChanged(findActionPositionById(action.getId()));
            EpgSourcesFragment.needsRefresh = true;
        }

        @Override
        public void onGuidedActionFocused(GuidedAction action) {
            int focusedPosition = getSelectedActionPosition();
            // For example, with a row picked at position 2, moving focus to 3 swaps items 2 and 3
            // and sets the list again. selectedPosition becomes 3, and 200 ms later position 3,
            // which holds the moved row, is selected again.
            if (this.selectedId != -1L && this.selectedPosition != focusedPosition) {
                List<GuidedAction> actions = getActions();
                setActionsDiffCallback(this.diffCallback);
                Collections.swap(actions, this.selectedPosition, focusedPosition);
                setActionsDiffCallback(null);
                setActions(actions);
                postSelectionUpdate();
            }
            // Updated even when nothing is picked, so a later pick starts from the focused row.
            this.selectedPosition = focusedPosition;
        }

        @Override
        public void onResume() {
            super.onResume();
            restoreSelection();
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_sources_epg_sort_content_description);
        }
    }

    /**
     * Settings for an operator or playlist row in epgsources. It is opened from list rows with
     * negative ids, and the id argument arrives already made positive. Like the settings screen it
     * writes each change at once. It adds login and password rows, prefers credentials found in
     * the url, and chooses edit and toggle permission by the is_operator argument.
     */
    public static class EpgSourceDetailFragment extends BaseGuidedFragment {
        /**
         * The displayed login comes from the url when parseCredentials yields a pair, and
         * otherwise from the login column.
         */
        String login;
        String password;
        private int[] hiddenActionIds = new int[]{1, 2};

        public static EpgSourceDetailFragment newInstance(long sourceId, String url, String sourceName, boolean isOperatorSource, String logoUrl) {
            EpgSourceDetailFragment fragment = new EpgSourceDetailFragment();
            Bundle args = new Bundle();
            args.putLong("id_source", sourceId);
            args.putString("url", url);
            args.putString("source_name", sourceName);
            args.putBoolean("is_operator", isOperatorSource);
            args.putString("logo_url", logoUrl);
            fragment.setArguments(args);
            return fragment;
        }

        private List<GuidedAction> buildActions() {
            ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
            stylist.setDefaultChevron(1);
            stylist.setChevronForIds(0, new int[]{1});
            Context context = getActivity();
            List<GuidedAction> actions = new ArrayList<>();
            actions.add(ApplicationBase.createVersionAction(context));
            long sourceId = getArguments().getLong("id_source");
            this.login = "";
            this.password = "";
            Integer refreshDescription = 0;
            // Columns are read by index below, so the SELECT order (enable, isuse_logo,
            // refreshDescription, login, password) must stay as it is.
            Cursor cursor = EpgDatabase.getInstance(getActivity()).getReadableDatabase().rawQuery("SELECT enable, isuse_logo, refreshDescription, login, password FROM epgsources WHERE id_epgsource=" + sourceId, null);
            Pair<String, String> auth = SourceLoader.parseCredentials(getArguments().getString("url"));
            boolean isEnabled = true;
            boolean isUseLogo = true;
            if (cursor.moveToFirst()) {
                isEnabled = cursor.getInt(0) == 1;
                isUseLogo = cursor.getInt(1) == 1;
                refreshDescription = cursor.getInt(2) / 3600;
                this.login = auth == null ? cursor.getString(3) : auth.first;
                this.password = auth == null ? cursor.getString(4) : auth.second;
            }
            cursor.close();
            boolean allowSourceEdit;
            boolean allowSourceToogle;
            // Operator sources and user sources use separate feature switches for editing and
            // toggling.
            if (getArguments().getBoolean("is_operator")) {
                allowSourceEdit = PlayerFeatures.isOperatorEditable();
                allowSourceToogle = PlayerFeatures.isOperatorToggleable();
            } else {
                allowSourceEdit = PlayerFeatures.isUserSourceEditable();
                allowSourceToogle = PlayerFeatures.isUserToggleable();
            }
            // Without edit permission the enable row is left out. The logo and refresh rows still
            // follow the stored enable flag.
            if (allowSourceEdit) {
                actions.add(new GuidedAction.Builder(context).id(1L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_enable)).title(getResources().getString(R.string.setting_sources_epg_enable_title)).description(isEnabled ? getString(R.string.on) : getString(R.string.off)).enabled(allowSourceToogle).build());
            }
            actions.add(new GuidedAction.Builder(context).id(2L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_logo)).title(getResources().getString(R.string.setting_sources_epg_uselogo_title)).description(isUseLogo ? getString(R.string.on) : getString(R.string.off)).hasNext(true).enabled(isEnabled).build());
            actions.add(new GuidedAction.Builder(context).id(3L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_refresh)).title(getResources().getString(R.string.setting_sources_epg_refresh_title)).description(refreshDescription.toString()).enabled(isEnabled).build());
            // Auth rows need a non-zero id and the operator auth feature. Login (id 4) and
            // password (id 5) are editable only when the source is enabled and the url carries no
            // credentials.
            if (sourceId != 0L && PlayerFeatures.isOperatorAuthVisible()) {
                // credentials taken from the URL are not editable
                boolean credentialsEditable = isEnabled && auth == null;
                actions.add(new GuidedAction.Builder(context).id(-9223372036854775807L).title(getString(R.string.setting_auth_group).toUpperCase() + ":").build());
                actions.add(new GuidedAction.Builder(context).title(context.getString(R.string.setting_sources_authtype_title)).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_type)).description(context.getString(R.string.auth_type_base)).enabled(false).build());
                actions.add(new GuidedAction.Builder(context).id(4L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_login)).title(getResources().getString(R.string.setting_sources_authlogin_title)).description(getLoginDescription()).enabled(credentialsEditable).build());
                actions.add(new GuidedAction.Builder(context).id(5L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_pass)).title(getResources().getString(R.string.setting_sources_authpassword_title)).description(getPasswordDescription()).enabled(credentialsEditable).build());
                actions.add(new GuidedAction.Builder(context).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_key)).title(context.getString(R.string.setting_sources_authkey_title)).description(getActivity().getResources().getString(R.string.not_define)).enabled(false).build());
            }
            return actions;
        }

        /**
         * Needs the login row (id 4), which is built only with the auth group.
         */
        public void setLogin(String login) {
            this.login = login;
            findActionById(4L).setDescription(getLoginDescription());
            notifyActionChanged(findActionPositionById(4L));
        }

        /**
         * Needs the password row (id 5), which is built only with the auth group.
         */
        public void setPassword(String password) {
            this.password = password;
            findActionById(5L).setDescription(getPasswordDescription());
            notifyActionChanged(findActionPositionById(5L));
        }

        public String getLogin() {
            return this.login;
        }

        public String getLoginDescription() {
            return !TextUtils.isEmpty(this.login) ? this.login : getActivity().getResources().getString(R.string.not_define);
        }

        public String getPassword() {
            return this.password;
        }

        public String getPasswordDescription() {
            return !TextUtils.isEmpty(this.password) ? this.password : getActivity().getResources().getString(R.string.not_define);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.addAll(buildActions());
        }

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getArguments().getString("source_name"), getResources().getString(R.string.setting_sources_epg_edit_title_description), getResources().getString(R.string.setting_sources_epg_title), AppCompatResources.getDrawable(getActivity(), getArguments().getBoolean("is_operator") ? R.drawable.ic_guideaction_source_epg_cloud : R.drawable.ic_guideaction_source_epg_manual));
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == -9223372036854775807L) return; // group header
            final Context context = getActivity();
            // sourceId and the url are final so the listeners below can use them.
            final int sourceId = (int) getArguments().getLong("id_source");
            final String source = getArguments().getString("url");
            String header = getGuidanceStylist().getTitleView().getText().toString();
            // Reads the current enable and logo flags by column index, following the SELECT order.
            Cursor cursor = EpgDatabase.getInstance(getActivity()).getReadableDatabase().rawQuery("SELECT enable, isuse_logo FROM epgsources WHERE id_epgsource=" + sourceId, null);
            boolean isEnabled = true;
            boolean isUseLogo = true;
            if (cursor.moveToFirst()) {
                isEnabled = cursor.getInt(0) == 1;
                isUseLogo = cursor.getInt(1) == 1;
            }
            cursor.close();
            String title;
            String description;
            String yes;
            String no;
            String defText;
            DialogHelper.InputCallback cb;
            switch ((int) action.getId()) {
                case 1: {
                    ChoiceFragment fragment1 = ChoiceFragment.newToggleInstance(header, getResources().getString(R.string.setting_sources_epg_enable_title), getResources().getString(R.string.setting_sources_epg_enable_title_description), getResources().getString(R.string.setting_sources_epg_enable_content_description), Integer.valueOf(R.drawable.ic_guideaction_source_enable), null, Boolean.valueOf(isEnabled), null);
                    fragment1.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int result, Bundle arguments) {
                            SQLiteDatabase writableDatabase = EpgDatabase.getInstance(getActivity()).getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("enable", Integer.valueOf(result == 0 ? 1 : 0));
                            // Choice 0 stores enable 1 and any other choice stores 0.
                            // EpgDatabase.resetSource then runs with this id and the url argument.
                            writableDatabase.update("epgsources", cv, "id_epgsource=" + sourceId, null);
                            EpgDatabase.resetSource(context, sourceId, source);
                            SettingsPrefs.flagRefreshNeeded();
                            EpgSourcesFragment.needsRefresh = true;
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), fragment1);
                    return;
                }
                case 2: {
                    ChoiceFragment fragment = ChoiceFragment.newToggleInstance(header, getResources().getString(R.string.setting_sources_epg_uselogo_title), getResources().getString(R.string.setting_sources_epg_uselogo_title_description), getResources().getString(R.string.setting_sources_epg_uselogo_content_description), Integer.valueOf(R.drawable.ic_guideaction_source_logo), null, Boolean.valueOf(isUseLogo), null);
                    fragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int result, Bundle arguments) {
                            SQLiteDatabase writableDatabase = EpgDatabase.getInstance(getActivity()).getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("isuse_logo", Integer.valueOf(result == 0 ? 1 : 0));
                            writableDatabase.update("epgsources", cv, "id_epgsource=" + sourceId, null);
                            SettingsPrefs.flagRefreshNeeded();
                            EpgSourcesFragment.needsRefresh = true;
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), fragment);
                    return;
                }
                case 3:
                    // numeric input
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_sources_epg_refresh_title), context.getString(R.string.setting_sources_epg_refresh_title_description), "", context.getResources().getString(R.string.save), context.getResources().getString(R.string.cancel), findActionById(3L).getDescription().toString(), 2, new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String text) {
                            return true;
                        }

                        @Override
                        public void accept(String text) {
                            // Same handling as the settings screen: hours are stored as seconds, a
                            // failed parse is only logged, and a success updates the row and
                            // requests delayed work.
                            int epgId = (int) getArguments().getLong("id_source");
                            try {
                                int hours = Integer.parseInt(text);
                                SQLiteDatabase writableDatabase = EpgDatabase.getInstance(getActivity()).getWritableDatabase();
                                ContentValues cv = new ContentValues();
                                cv.put("refreshDescription", Integer.valueOf(hours * 3600));
                                writableDatabase.update("epgsources", cv, "id_epgsource=" + epgId, null);
                                findActionById(3L).setDescription(String.valueOf(hours));
                                notifyActionChanged(findActionPositionById(3L));
                                EpgCheckerWork.requestDelayedWork();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    return;
                case 4:
                    title = context.getString(R.string.setting_sources_authlogin_title);
                    description = context.getString(R.string.setting_sources_authlogin_title_description);
                    yes = context.getResources().getString(R.string.save);
                    no = context.getResources().getString(R.string.cancel);
                    defText = getLogin();
                    cb = new DialogHelper.InputCallback() {
                        @Override
                        public void accept(String text) {
                            // The login is written to epgsources right away, unlike the
                            // user-source editor, which waits for Apply. A refresh is then flagged
                            // and started. Empty text is accepted and stored.
                            setLogin(text);
                            ContentValues cv = new ContentValues();
                            cv.put("login", getLogin());
                            EpgDatabase.getInstance(getActivity()).getWritableDatabase().update("epgsources", cv, "id_epgsource=" + sourceId, null);
                            SettingsPrefs.flagRefreshNeeded();
                            ContentLoader.refreshEpgSources(getActivity());
                        }

                        @Override
                        public boolean validate(String text) {
                            return true;
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                    break;
                case 5:
                    title = context.getString(R.string.setting_sources_authpassword_title);
                    description = context.getString(R.string.setting_sources_authpassword_title_description);
                    yes = context.getResources().getString(R.string.save);
                    no = context.getResources().getString(R.string.cancel);
                    defText = getPassword();
                    cb = new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String text) {
                            return true;
                        }

                        @Override
                        public void accept(String text) {
                            // The password is written and refreshed the same way as the login.
                            setPassword(text);
                            ContentValues cv = new ContentValues();
                            cv.put("password", getPassword());
                            EpgDatabase.getInstance(getActivity()).getWritableDatabase().update("epgsources", cv, "id_epgsource=" + sourceId, null);
                            SettingsPrefs.flagRefreshNeeded();
                            ContentLoader.refreshEpgSources(getActivity());
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                    break;
                default:
                    return;
            }
            DialogHelper.showTextInputDialog(context, title, description, "", yes, no, defText, cb);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilds the rows from the database on every resume, so values written by the toggle
            // listeners appear. When the logo_url argument is set, it is loaded into the guidance
            // icon.
            setActions(buildActions());
            setActionIds(this.hiddenActionIds);
            String picture = getArguments().getString("logo_url");
            if (!TextUtils.isEmpty(picture)) {
                ImageLoader.getInstance().load(picture, getGuidanceStylist().getIconView());
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_sources_epg_edit_content_description);
        }
    }

    /**
     * Picks the icon by type. xmltv sources get the cloud icon when advanced and the manual icon
     * otherwise, and any other type gets the DVB icon. DrawableUtils.tintForEnabledState then
     * tints the icon by isEnabled. typeApi must not be null.
     */
    public static Drawable getSourceIcon(Context context, String typeApi, boolean isAdvancedType, boolean isEnabled) {
        return DrawableUtils.tintForEnabledState(context, AppCompatResources.getDrawable(context, typeApi.equals("xmltv") ? isAdvancedType ? R.drawable.ic_guideaction_source_epg_cloud : R.drawable.ic_guideaction_source_epg_manual : R.drawable.ic_guideaction_sources_epg_dvb), isEnabled);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.addAll(buildActions(getActivity()));
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getResources().getString(R.string.setting_sources_epg_title), getResources().getString(R.string.setting_sources_epg_title_description), getResources().getString(R.string.setting_sources_title), AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_sources_epg));
    }

    /**
     * Routes by id: 2147483645 opens sorting, 2147483646 opens the add editor, and 2147483647
     * opens the settings screen. Other positive ids open the editor for that sources row. Negative
     * ids open the detail screen with the id negated back, so -5 opens epgsources row 5. A
     * non-empty label2 (the description) is passed as the url, and label1 as the name.
     */
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == -9223372036854775807L) return; // group header
        int actionId = (int) action.getId();
        FragmentManager fragmentManager;
        BaseGuidedFragment fragment;
        switch (actionId) {
            case 2147483645:
                fragmentManager = getFragmentManager();
                fragment = new EpgSourceSortFragment();
                break;
            case 2147483646:
                fragmentManager = getFragmentManager();
                // Id 0 puts the editor in add mode with an empty url and no logo.
                fragment = EpgSourceEditFragment.newInstance(0L, "", "", null);
                break;
            default:
                if (action.getId() == 2147483647L) {
                    GuidedStepSupportFragment.add(getFragmentManager(), EpgSourceSettingsFragment.newInstance(action.getId(), !TextUtils.isEmpty(action.getLabel2()) ? action.getLabel2().toString() : null, action.getLabel1().toString()));
                    return;
                }
                if (action.getId() > 0L) {
                    GuidedStepSupportFragment.add(getFragmentManager(), EpgSourceEditFragment.newInstance(action.getId(), !TextUtils.isEmpty(action.getLabel2()) ? action.getLabel2().toString() : null, action.getLabel1().toString(), getLogoUrl(actionId)));
                    return;
                }
                // negative ids belong to sources from the EPG database
                GuidedStepSupportFragment.add(getFragmentManager(), EpgSourceDetailFragment.newInstance(-action.getId(), !TextUtils.isEmpty(action.getLabel2()) ? action.getLabel2().toString() : null, action.getLabel1().toString(), !action.getLabel1().toString().contains(getString(R.string.setting_sources_epg_from_playlist)), getLogoUrl(actionId)));
                return;
        }
        GuidedStepSupportFragment.add(fragmentManager, fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds only when a child set needsRefresh, then clears the flag either way.
        if (needsRefresh) {
            setActions(buildActions(getActivity()));
        }
        needsRefresh = false;
        restoreSelection();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing on pause means only changes made while a child screen covers this list trigger
        // the next rebuild.
        needsRefresh = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        setContentDescription(R.string.setting_sources_epg_content_description);
    }

    /**
     * Assembles the list in a fixed order: version row, then the add and sort rows when their
     * feature or count allows, then the operator, user and DVB groups. Each group comes from its
     * own query. The user group merges two tables and sorts them by the epgsources priority of
     * their url.
     */
    public List<GuidedAction> buildActions(Context context) {
        Resources resources = context.getResources();
        List<GuidedAction> actions = new ArrayList<>();
        actions.add(ApplicationBase.createVersionAction(context));
        SQLiteDatabase sourcesDb = ChannelDatabase.getInstance(context).getReadableDatabase();
        SQLiteDatabase epgSourcesDb = EpgDatabase.getInstance(context).getReadableDatabase();
        if (PlayerFeatures.isUsersEnabled() && PlayerFeatures.isUserSourcesVisible()) {
            actions.add(new GuidedAction.Builder(context).id(2147483646L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_add)).title(resources.getString(R.string.setting_sources_epg_add_title)).description(resources.getString(R.string.setting_sources_epg_add_title_description)).editable(false).hasNext(true).build());
        }
        // The sort row needs at least two enabled sources, as counted by querySources.
        if (hasMultipleSources(epgSourcesDb)) {
            actions.add(new GuidedAction.Builder(context).id(2147483645L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_sort)).title(resources.getString(R.string.setting_sources_epg_sort_title)).description(resources.getString(R.string.setting_sources_epg_sort_title_description)).editable(false).hasNext(true).build());
        }
        if (PlayerFeatures.isOperatorsEnabled() && PlayerFeatures.isOperatorSourcesVisible()) {
            // Operator rows come from epgsources ordered by priority. The operator header is added
            // only when there is at least one row.
            Cursor cursor = epgSourcesDb.rawQuery("SELECT * FROM epgsources WHERE isuse=1 AND type='PO' OR type='EO' ORDER BY priority", null);
            if (cursor.moveToFirst()) {
                actions.add(new GuidedAction.Builder(context).id(-9223372036854775807L).title(resources.getString(R.string.setting_sources_epg_operators_group).toUpperCase() + ":").editable(false).build());
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    boolean isEnabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                    // Operator rows use the negated epgsources id, which keeps them apart from the
                    // positive sources-table ids; row 5 becomes -5.
                    long id = -cursor.getLong(cursor.getColumnIndex("id_epgsource"));
                    String logo = cursor.getString(cursor.getColumnIndex("logo"));
                    boolean hasNext = PlayerFeatures.isOperatorActionEnabled();
                    // Operator icons use the advanced style. The rows are clickable and show a
                    // next arrow only with the operator action feature.
                    actions.add(new GuidedAction.Builder(context).id(id).title(formatSourceTitle(null, cursor.getString(cursor.getColumnIndex("name")))).description(PlayerFeatures.isOperatorUrlVisible() ? cursor.getString(cursor.getColumnIndex("url")) : null).icon(getSourceIcon(context, cursor.getString(cursor.getColumnIndex("typeapi")), true, isEnabled)).enabled(hasNext).hasNext(hasNext).build());
                    loadActionLogo(id, logo, isEnabled);
                }
            }
            cursor.close();
        }
        if (PlayerFeatures.isUsersEnabled() && PlayerFeatures.isUserSourcesVisible()) {
            boolean hasNext;
            long id;
            Cursor cursor;
            boolean isEnabled;
            String logo;
            List<GuidedAction> sources = new ArrayList<>();
            final HashSet<String> offUrls = new HashSet<>();
            final HashMap<Long, String> urls = new HashMap<>();
            hasNext = PlayerFeatures.isUserActionEnabled();
            // Sources rows of type 'E' keep their positive id_source as action id. The user header
            // is added only when this query has a row. The comparator later moves disabled rows
            // last, whatever this ORDER BY gives.
            cursor = sourcesDb.rawQuery("SELECT * FROM sources WHERE type='E' ORDER BY enable, priority", null);
            if (cursor.moveToFirst()) {
                actions.add(new GuidedAction.Builder(context).id(-9223372036854775807L).title(resources.getString(R.string.setting_sources_epg_users_group).toUpperCase() + ":").editable(false).build());
            }
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Disabled urls are collected for the sort below, which puts them last.
                if (cursor.getInt(cursor.getColumnIndex("enable")) != 1) {
                    offUrls.add(cursor.getString(cursor.getColumnIndex("url")));
                }
                isEnabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                id = cursor.getLong(cursor.getColumnIndex("id_source"));
                urls.put(id, cursor.getString(cursor.getColumnIndex("url")));
                logo = cursor.getString(cursor.getColumnIndex("logo"));
                sources.add(new GuidedAction.Builder(context).id(id).title(formatSourceTitle(null, cursor.getString(cursor.getColumnIndex("name")))).description(PlayerFeatures.isUserUrlVisible() ? cursor.getString(cursor.getColumnIndex("url")) : null).icon(getSourceIcon(context, cursor.getString(cursor.getColumnIndex("typeapi")), false, isEnabled)).enabled(hasNext).hasNext(hasNext).build());
                loadActionLogo(id, logo, isEnabled);
            }
            cursor.close();
            cursor = epgSourcesDb.rawQuery("SELECT * FROM epgsources WHERE isuse=1 AND type='P' ORDER BY priority", null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("enable")) != 1) {
                    offUrls.add(cursor.getString(cursor.getColumnIndex("url")));
                }
                isEnabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                // Playlist EPG rows get negated ids, like operator rows, and their url is recorded
                // under that negated id.
                id = -cursor.getLong(cursor.getColumnIndex("id_epgsource"));
                urls.put(id, cursor.getString(cursor.getColumnIndex("url")));
                logo = cursor.getString(cursor.getColumnIndex("logo"));
                // Playlist EPG rows always show their url, even when isUserUrlVisible is off.
                sources.add(new GuidedAction.Builder(context).id(id).title(formatSourceTitle(null, cursor.getString(cursor.getColumnIndex("name")))).description(cursor.getString(cursor.getColumnIndex("url"))).icon(getSourceIcon(context, cursor.getString(cursor.getColumnIndex("typeapi")), false, isEnabled)).enabled(hasNext).hasNext(hasNext).build());
                loadActionLogo(id, logo, isEnabled);
            }
            cursor.close();
            // Holds the priority for each url across all epgsources rows. Because rows come in
            // priority order and put overwrites, a url that appears twice keeps its highest
            // priority.
            final HashMap<String, Integer> priorities = new HashMap<>();
            cursor = epgSourcesDb.rawQuery("SELECT url, priority FROM epgsources ORDER BY priority", null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                priorities.put(cursor.getString(0), cursor.getInt(1));
            }
            cursor.close();
            Collections.sort(sources, new Comparator<GuidedAction>() {
                @Override
                public int compare(GuidedAction o1, GuidedAction o2) {
                    if (o1 == null || o2 == null) {
                        return 0;
                    }
                    // The url is looked up by action id, since the description may be hidden.
                    Integer p1 = priorities.get(urls.get(o1.getId()));
                    Integer p2 = priorities.get(urls.get(o2.getId()));
                    // unknown or disabled sources go last
                    if (p1 == null || offUrls.contains(urls.get(o1.getId()))) {
                        p1 = Integer.MAX_VALUE;
                    }
                    if (p2 == null || offUrls.contains(urls.get(o2.getId()))) {
                        p2 = Integer.MAX_VALUE;
                    }
                    // Example: A has priority 0, B has priority 3 and C is disabled, giving the
                    // order A, B, C. Sources with no epgsources priority and disabled ones tie at
                    // Integer.MAX_VALUE. Collections.sort is stable, so they keep their merged
                    // order: sources-table rows first, then playlist rows.
                    return p1.compareTo(p2);
                }
            });
            actions.addAll(sources);
            offUrls.clear();
            priorities.clear();
        }
        // DVB rows use their positive id_epgsource and an empty description. The group is built in
        // a side list that is appended only when the query returned rows.
        if (PlayerFeatures.isDvbEnabled() && PlayerFeatures.isDvbSourcesVisible()) {
            Cursor dvbCursor = epgSourcesDb.rawQuery("SELECT * FROM epgsources WHERE type='EDVB' ORDER BY priority", null);
            List<GuidedAction> inserta = null;
            if (dvbCursor.moveToFirst()) {
                inserta = new ArrayList<>();
                inserta.add(new GuidedAction.Builder(context).id(-9223372036854775807L).title(resources.getString(R.string.setting_sources_dvbepg_group).toUpperCase() + ":").editable(false).build());
                boolean hasNext = PlayerFeatures.isDvbActionEnabled();
                for (dvbCursor.moveToFirst(); !dvbCursor.isAfterLast(); dvbCursor.moveToNext()) {
                    boolean isEnabled = dvbCursor.getInt(dvbCursor.getColumnIndex("enable")) == 1;
                    inserta.add(new GuidedAction.Builder(context).id(dvbCursor.getLong(dvbCursor.getColumnIndex("id_epgsource"))).title(formatSourceTitle(null, dvbCursor.getString(dvbCursor.getColumnIndex("name")))).description("").icon(getSourceIcon(context, dvbCursor.getString(dvbCursor.getColumnIndex("typeapi")), false, isEnabled)).enabled(hasNext).hasNext(hasNext).build());
                }
            }
            dvbCursor.close();
            if (inserta != null) {
                actions.addAll(inserta);
            }
        }
        return actions;
    }

    /**
     * Prefixes the title with the id in brackets when debug messages are on and an id is given;
     * ("12", "Guide") gives "[12] Guide", and id 2147483647 shows as "[DVB]". buildActions passes
     * null, so only the sort screen shows prefixes.
     */
    static String formatSourceTitle(String id, String value) {
        if (SettingsPrefs.isDebugMessages(ApplicationBase.getAppContext()) && !TextUtils.isEmpty(id)) {
            String prefix;
            if (id.equals(String.valueOf(2147483647L))) {
                prefix = "DVB";
            } else {
                prefix = id;
            }
            return "[" + prefix + "] " + value;
        }
        return value;
    }

    /**
     * Counts the rows querySources returns and answers true for two or more.
     */
    public static boolean hasMultipleSources(SQLiteDatabase db) {
        Cursor cursor = querySources(db);
        cursor.moveToLast();
        int count = cursor.getCount();
        boolean hasMultipleSources = count > 1;
        cursor.close();
        return hasMultipleSources;
    }

    /**
     * Selects enabled epgsources rows whose type is one of five codes, ordered by priority. Each
     * code (EO, E, PO, P, EDVB) is bound only when its owner feature (operators, users or DVB) and
     * the matching allow switch are both on. Otherwise that slot gets an empty string. Used by the
     * sort screen and by hasMultipleSources.
     */
    public static Cursor querySources(SQLiteDatabase db) {
        String operatorsEpg = (!PlayerFeatures.isOperatorsEnabled() || !PlayerFeatures.isOperatorEpgAllowed()) ? "" : "EO";
        String usersEpg = (!PlayerFeatures.isUsersEnabled() || !PlayerFeatures.isUserEpgAllowed()) ? "" : "E";
        String operatorsPlaylist = (!PlayerFeatures.isOperatorsEnabled() || !PlayerFeatures.isOperatorPlaylistAllowed()) ? "" : "PO";
        String usersPlaylist = (!PlayerFeatures.isUsersEnabled() || !PlayerFeatures.isUserPlaylistAllowed()) ? "" : "P";
        String dvbEpg = (!PlayerFeatures.isDvbEnabled() || !PlayerFeatures.isDvbEpgAllowed()) ? "" : "EDVB";
        return db.rawQuery("SELECT * FROM epgsources WHERE enable=1 AND (type=? OR type=? OR type=? OR type=? OR type=?) ORDER BY priority", new String[]{operatorsEpg, usersEpg, dvbEpg, operatorsPlaylist, usersPlaylist});
    }

    /**
     * Returns true at once when user sources are enabled and visible, without running a query.
     * Otherwise it counts enabled epgsources rows whose type is bound by the visibility switches
     * alone. Unbound slots get empty strings, as in querySources.
     */
    public static boolean hasEnabledSources(Context context) {
        if (PlayerFeatures.isUsersEnabled() && PlayerFeatures.isUserSourcesVisible()) {
            return true;
        }
        String operatorsEpg = !PlayerFeatures.isOperatorSourcesVisible() ? "" : "EO";
        String usersEpg = !PlayerFeatures.isUserSourcesVisible() ? "" : "E";
        String operatorsPlaylist = !PlayerFeatures.isOperatorSourcesVisible() ? "" : "PO";
        String usersPlaylist = !PlayerFeatures.isUserSourcesVisible() ? "" : "P";
        String dvbEpg = PlayerFeatures.isDvbSourcesVisible() ? "EDVB" : "";
        Cursor cursor = EpgDatabase.getInstance(context).getReadableDatabase().rawQuery("SELECT * FROM epgsources WHERE enable=1 AND (type=? OR type=? OR type=? OR type=? OR type=?)", new String[]{operatorsEpg, usersEpg, dvbEpg, operatorsPlaylist, usersPlaylist});
        boolean hasEnabledSources = cursor.getCount() > 0;
        cursor.close();
        return hasEnabledSources;
    }
}
