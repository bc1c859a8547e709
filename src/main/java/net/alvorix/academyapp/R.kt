/*
 * Maps each string and drawable name to a fixed Int ID through two nested objects, `string` and
 * `drawable`, whose members are all `const val`. Because they are compile-time constants, callers
 * get the numbers inlined, so changing a value only reaches code that is recompiled. String IDs
 * run from 0x1 to 0xB6 and drawable IDs from 0x2711, so no string ID equals a drawable ID.
 */
package net.alvorix.academyapp

/**
 * Fixed string and drawable resource IDs.
 */
object R {
    /**
     * IDs here run consecutively from 0x1, each one greater than the one before, with no gaps or
     * repeats. They are grouped by name prefix, such as `auth_`, `road_`, `exam_` and `settings_`,
     * so a block of related names covers an unbroken range of numbers.
     */
    object string {
        const val app_name = 0x1
        const val logo_description = 0x2
        const val academy_mark_description = 0x3
        /**
         * 0x4 is where the `common_` and `unit_` names begin to follow the names for the app and
         * its marks; the sequence is unbroken across the group change.
         */
        const val start_version = 0x4
        const val common_retry = 0x5
        const val common_back = 0x6
        const val common_minutes = 0x7
        const val unit_day = 0x8
        const val unit_hour = 0x9
        const val unit_min = 0xA
        const val unit_sec = 0xB
        const val error_network = 0xC
        /**
         * The `auth_` block together with `signup_fill_fields` covers 0xD through 0x1E. `pending_`
         * then picks up at 0x1F, so nothing in between is free to reuse.
         */
        const val auth_login_title = 0xD
        const val auth_signup_title = 0xE
        const val auth_sub = 0xF
        const val auth_email = 0x10
        const val auth_password = 0x11
        const val auth_display_name = 0x12
        const val auth_login = 0x13
        const val auth_signup = 0x14
        const val auth_to_signup = 0x15
        const val auth_to_login = 0x16
        const val auth_track_label = 0x17
        const val auth_promo_optional = 0x18
        const val auth_error_password_short = 0x19
        const val auth_error_password_long = 0x1A
        const val auth_error_duplicate = 0x1B
        const val signup_fill_fields = 0x1C
        const val auth_notice_expired = 0x1D
        const val auth_notice_signed_out = 0x1E
        const val pending_title = 0x1F
        const val pending_body = 0x20
        const val pending_back = 0x21
        const val lock_title = 0x22
        const val lock_sub = 0x23
        const val lock_pin_hint = 0x24
        const val lock_unlock = 0x25
        const val lock_wrong = 0x26
        const val lock_signout = 0x27
        /**
         * The four `nav_` entries take 0x28 through 0x2B, one per tab name.
         */
        const val nav_home = 0x28
        const val nav_tracks = 0x29
        const val nav_certs = 0x2A
        const val nav_settings = 0x2B
        const val home_greeting = 0x2C
        const val home_streak_title = 0x2D
        const val streak_current = 0x2E
        const val streak_longest = 0x2F
        const val streak_this_week = 0x30
        const val streak_goal_guide = 0x31
        const val home_my_tracks = 0x32
        const val home_no_tracks = 0x33
        const val track_free = 0x34
        const val track_enroll = 0x35
        const val track_lessons = 0x36
        const val track_courses = 0x37
        const val track_progress = 0x38
        const val track_final_info = 0x39
        const val track_view_road = 0x3A
        /**
         * The `road_` entries span 0x3B to 0x4B, which is seventeen consecutive IDs.
         */
        const val road_core = 0x3B
        const val road_electives = 0x3C
        const val road_quiz = 0x3D
        const val road_quiz_passed = 0x3E
        const val road_quiz_cta = 0x3F
        const val road_quiz_locked_note = 0x40
        const val road_final = 0x41
        const val road_final_passed = 0x42
        const val road_final_cta = 0x43
        const val road_final_locked_note = 0x44
        const val road_final_best = 0x45
        const val road_practice_best = 0x46
        const val road_practice_cta = 0x47
        const val road_locked = 0x48
        const val road_done = 0x49
        const val road_cooldown = 0x4A
        const val road_cert_ready = 0x4B
        const val lesson_check_title = 0x4C
        const val lesson_practice_title = 0x4D
        const val lesson_submit = 0x4E
        const val lesson_correct = 0x4F
        const val lesson_incorrect = 0x50
        const val lesson_done = 0x51
        const val lesson_next = 0x52
        const val lesson_prev = 0x53
        const val lesson_exercise = 0x54
        const val callout_tip = 0x55
        const val callout_key = 0x56
        const val callout_warn = 0x57
        const val lesson_select_first = 0x58
        /**
         * The `exam_` entries span 0x59 to 0x6E. `certs_` begins at 0x6F straight after them.
         */
        const val exam_quiz = 0x59
        const val exam_final = 0x5A
        const val exam_practice = 0x5B
        const val exam_question_of = 0x5C
        const val exam_attempt = 0x5D
        const val exam_submit = 0x5E
        const val exam_answer_all = 0x5F
        const val exam_pass = 0x60
        const val exam_fail = 0x61
        const val exam_score_line = 0x62
        const val exam_pass_mark = 0x63
        const val exam_review = 0x64
        const val exam_correct_was = 0x65
        const val exam_your_answer = 0x66
        const val exam_breakdown = 0x67
        const val exam_missed = 0x68
        const val exam_late_title = 0x69
        const val exam_invalidated_title = 0x6A
        const val exam_issue_cta = 0x6B
        const val exam_issued_title = 0x6C
        const val exam_open_certificate = 0x6D
        const val exam_done = 0x6E
        const val certs_title = 0x6F
        const val certs_empty = 0x70
        const val certs_issued_on = 0x71
        const val certs_status_valid = 0x72
        const val certs_status_revoked = 0x73
        /**
         * The `verify_` entries take 0x74 through 0x7E, and `settings_` begins at 0x7F.
         */
        const val verify_title = 0x74
        const val verify_hint = 0x75
        const val verify_code = 0x76
        const val verify_cta = 0x77
        const val verify_found = 0x78
        const val verify_not_found = 0x79
        const val verify_name = 0x7A
        const val verify_certificate = 0x7B
        const val verify_track = 0x7C
        const val verify_issued = 0x7D
        const val verify_error_rate = 0x7E
        const val settings_title = 0x7F
        const val settings_account = 0x80
        const val settings_name = 0x81
        const val settings_cert_name = 0x82
        const val settings_email = 0x83
        const val settings_profile_body = 0x84
        const val settings_names_required = 0x85
        const val settings_save = 0x86
        const val settings_saved = 0x87
        const val settings_social_title = 0x88
        const val settings_registry = 0x89
        const val settings_registry_body = 0x8A
        const val settings_leaderboard = 0x8B
        const val settings_leaderboard_body = 0x8C
        const val settings_social_note = 0x8D
        const val settings_notifications_title = 0x8E
        const val settings_cert_anniversary = 0x8F
        const val settings_cert_anniversary_body = 0x90
        const val settings_password_title = 0x91
        const val settings_password_body = 0x92
        const val settings_password_current = 0x93
        const val settings_password_new = 0x94
        const val settings_password_change = 0x95
        const val settings_password_fill = 0x96
        const val settings_password_changed = 0x97
        const val settings_password_not_confirmed = 0x98
        const val settings_promo_title = 0x99
        const val settings_promo_body = 0x9A
        const val settings_promo_hint = 0x9B
        const val settings_promo_apply = 0x9C
        const val settings_promo_active = 0x9D
        const val settings_promo_applied = 0x9E
        const val settings_promo_failed = 0x9F
        const val settings_lock_title = 0xA0
        const val settings_lock_body = 0xA1
        const val settings_lock_set = 0xA2
        const val settings_lock_change = 0xA3
        const val settings_lock_remove = 0xA4
        const val settings_lock_on = 0xA5
        const val settings_lock_off = 0xA6
        /**
         * `settings_pin_` entries continue the settings range from 0xA7 to 0xAD with no break
         * after the lock entries that end at 0xA6.
         */
        const val settings_pin_new = 0xA7
        const val settings_pin_confirm = 0xA8
        const val settings_pin_save = 0xA9
        const val settings_pin_mismatch = 0xAA
        const val settings_pin_short = 0xAB
        const val settings_pin_saved = 0xAC
        const val settings_pin_removed = 0xAD
        const val settings_signout = 0xAE
        const val settings_signout_body = 0xAF
        const val settings_about = 0xB0
        const val settings_server = 0xB1
        const val settings_reduce_motion = 0xB2
        const val settings_reduce_motion_body = 0xB3
        const val about_storage_os = 0xB4
        const val about_storage_fallback = 0xB5
        /**
         * This is the highest string ID, 0xB6 (182). A name appended after it would take 0xB7 to
         * keep the sequence unbroken.
         */
        const val settings_language_note = 0xB6
    }

    /**
     * Drawable IDs start at 0x2711, well above the highest string ID of 0xB6. A lookup that is
     * given a value from one object therefore cannot match an entry in the other.
     */
    object drawable {
        const val academy_mark = 0x2711
        /**
         * This is the second and last drawable, one above `academy_mark`.
         */
        const val sentinel_logo = 0x2712
    }
}
