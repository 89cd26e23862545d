/* Part of the backend stand-in (see BackendServer): tests of batches and courses, their marks and results. */
package co.valmera.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Tests ("tests": a batch's, with batchId/batchCode, or a course's, with courseId/contentId), the students'
 * attempts at them ("testAttempts": marks, seconds taken, section marks; attempt 1 is the one ranked), the
 * batches' subjects, chapters and topics, and peer challenges ("challenges"). Results, grades and ranks are
 * worked out from the attempts on each request. Times are kept as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (GMT).
 */
class TestRoutes {

    private static final int ONLINE = 1, OFFLINE = 2, PRACTICE = 3, BUILDER = 1;

    static void register(BackendServer s) {
        Store store = s.store();
        s.route("GET", "/v1/batches/{batchCode}/subjects", r -> subjects(store, r.path("batchCode")));
        s.route("POST", "/v1/batches/{batchCode}/subjects", r -> {
            tutor(r);
            batchByCode(store, r.path("batchCode"));
            JsonObject subject = new JsonObject();
            subject.addProperty("batchCode", r.path("batchCode"));
            subject.addProperty("name", r.required("name"));
            return store.insert("subjects", subject);
        });
        s.route("GET", "/v1/batches/{batchId}/settings", r -> {
            JsonObject batch = store.require("batches", r.pathInt("batchId"));
            JsonObject settings = new JsonObject();
            JsonArray owner = new JsonArray();
            owner.add(store.require("users", batch.get("tutorId").getAsInt()));
            settings.add("owner", owner);
            settings.add("batchCoownerSettings", array(store.where("batchCoowners", c -> c.get("batchId").getAsInt() == batch.get("id").getAsInt())));
            settings.add("subjects", subjects(store, batch.get("batchCode").getAsString()));
            settings.addProperty("isOnlineTestAllowed", 1); // every plan of the replacement has online tests
            return settings;
        });
        s.route("GET", "/v1/subjects/{id}/chapters", r -> array(store.where("chapters", c -> c.get("subjectId").getAsInt() == r.pathInt("id"))));
        s.route("GET", "/v1/chapters/{id}/topics", r -> array(store.where("topics", t -> t.get("chapterId").getAsInt() == r.pathInt("id"))));
        s.route("GET", "/v1/tests/cms-link", r -> {
            tutor(r);
            JsonObject batch = store.require("batches", r.queryInt("batchId", 0));
            int testId = r.queryInt("testId", 0);
            JsonObject test = testId == 0 ? null : store.require("tests", testId);
            JsonArray subjects = subjects(store, batch.get("batchCode").getAsString());
            JsonObject link = new JsonObject();
            link.addProperty("url", s.baseUrl() + "cms/tests/" + (test == null ? "new" : testId) + "?batchId=" + batch.get("id").getAsInt());
            link.addProperty("redirectionType", test == null ? 1 : 2);
            link.addProperty("categoryId", test != null ? integer(test, "subjectId", 0)
                    : subjects.size() > 0 ? subjects.get(0).getAsJsonObject().get("id").getAsInt() : 0);
            return link;
        });
        s.route("POST", "/v1/batches/{batchCode}/tests", r -> create(s, store, r));
        s.route("PUT", "/v1/tests/{id}", r -> {
            JsonObject test = ownTest(store, r);
            JsonObject body = r.body();
            for (String key : new String[]{"startTime", "endTime", "resultTime"}) {
                if (!body.has(key)) continue;
                if (body.get(key).isJsonNull()) test.add(key, body.get(key));
                else test.addProperty(key, gmt(body.get(key).getAsString()));
            }
            for (String key : new String[]{"resultCheck", "numberOfAttempts", "sendSMS", "resultSMS", "isAllSelected", "selectedIds", "unselectedIds"}) {
                if (body.has(key)) test.add(key, body.get(key));
            }
            return test;
        });
        s.route("PUT", "/v1/tests/{id}/practice", r -> {
            JsonObject test = ownTest(store, r);
            if (integer(test, "testType", 0) != PRACTICE) throw new BackendServer.ApiError(400, "Only a practice test has a question paper");
            for (String key : new String[]{"practiceTestUrls", "marks", "numberOfQuestions"}) {
                if (r.body().has(key)) test.add(key, r.body().get(key));
            }
            return test;
        });
        s.route("DELETE", "/v1/tests/{id}", r -> {
            JsonObject test = ownTest(store, r);
            if (!r.query("batchCode", "").equals(text(test, "batchCode"))) throw new BackendServer.ApiError(400, "The test is not of batch " + r.query("batchCode", ""));
            for (JsonObject attempt : attempts(store, test)) store.remove("testAttempts", attempt.get("id").getAsInt());
            store.remove("tests", test.get("id").getAsInt());
            return test;
        });
        s.route("GET", "/v1/tests/{id}/stats", r -> batchStats(store, ownTest(store, r)));
        s.route("PUT", "/v1/tests/{id}/marks", r -> {
            JsonObject test = ownTest(store, r);
            if (integer(test, "testType", 0) != OFFLINE) throw new BackendServer.ApiError(400, "Marks are entered for offline tests only");
            // Every mark is checked before any is stored, so a refused upload stores none.
            for (JsonElement e : r.body().getAsJsonArray("marks")) {
                JsonObject mark = e.getAsJsonObject();
                if (mark.has("marks") && !mark.get("marks").isJsonNull()) checked(test, mark.get("marks").getAsDouble());
            }
            int uploaded = 0;
            for (JsonElement e : r.body().getAsJsonArray("marks")) {
                JsonObject mark = e.getAsJsonObject();
                if (!mark.has("marks") || mark.get("marks").isJsonNull()) continue;
                firstAttempt(store, test, mark.get("studentId").getAsInt()).addProperty("marks", mark.get("marks").getAsDouble());
                uploaded++;
            }
            if (r.body().has("deletedIds")) {
                for (JsonElement id : r.body().getAsJsonArray("deletedIds")) {
                    JsonObject attempt = attemptOf(store, test, id.getAsInt(), 1);
                    if (attempt != null) store.remove("testAttempts", attempt.get("id").getAsInt());
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("uploaded", uploaded);
            answer.addProperty("smsSent", r.body().has("sendResult") && r.body().get("sendResult").getAsBoolean() ? uploaded : 0);
            return answer;
        });
        s.route("PUT", "/v1/tests/{id}/sections/{sectionId}/marks", r -> {
            JsonObject test = ownTest(store, r);
            JsonObject section = null;
            for (JsonElement e : array(test, "sections")) {
                if (e.getAsJsonObject().get("id").getAsInt() == r.pathInt("sectionId")) section = e.getAsJsonObject();
            }
            if (section == null) throw new BackendServer.ApiError(404, "No section " + r.pathInt("sectionId") + " in the test");
            // As for the whole test, every mark is checked before any is stored.
            for (JsonElement e : r.body().getAsJsonArray("marks")) {
                JsonObject mark = e.getAsJsonObject();
                if (!mark.has("marks") || mark.get("marks").isJsonNull()) continue;
                double marks = mark.get("marks").getAsDouble();
                if (marks < 0 || marks > section.get("maxMarks").getAsDouble()) throw new BackendServer.ApiError(400, "Marks must be between 0 and " + section.get("maxMarks").getAsDouble());
            }
            int uploaded = 0;
            for (JsonElement e : r.body().getAsJsonArray("marks")) {
                JsonObject mark = e.getAsJsonObject();
                if (!mark.has("marks") || mark.get("marks").isJsonNull()) continue;
                double marks = mark.get("marks").getAsDouble();
                JsonObject attempt = firstAttempt(store, test, mark.get("studentId").getAsInt());
                if (!attempt.has("sections")) attempt.add("sections", new JsonArray());
                JsonObject entry = null;
                for (JsonElement done : attempt.getAsJsonArray("sections")) {
                    if (text(done.getAsJsonObject(), "name").equals(text(section, "name"))) entry = done.getAsJsonObject();
                }
                if (entry == null) {
                    entry = new JsonObject();
                    entry.addProperty("name", text(section, "name"));
                    attempt.getAsJsonArray("sections").add(entry);
                }
                entry.addProperty("marks", marks);
                double total = 0;
                for (JsonElement done : attempt.getAsJsonArray("sections")) total += done.getAsJsonObject().get("marks").getAsDouble();
                attempt.addProperty("marks", total);
                uploaded++;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("uploaded", uploaded);
            return answer;
        });
        s.route("GET", "/v1/tests/{id}/my-stats", r -> {
            JsonObject test = store.require("tests", r.pathInt("id"));
            if (!r.query("batchCode", "").equals(text(test, "batchCode"))) throw new BackendServer.ApiError(404, "No such test in batch " + r.query("batchCode", ""));
            return studentStats(s, store, test, r.user());
        });
        s.route("GET", "/v1/courses/{courseId}/tests/{id}/stats", r -> {
            JsonObject test = store.require("tests", Integer.parseInt(r.path("id")));
            if (integer(test, "courseId", 0) != r.pathInt("courseId") || integer(test, "contentId", 0) != r.queryInt("contentId", -1)) {
                throw new BackendServer.ApiError(404, "No such test in the course");
            }
            return studentStats(s, store, test, r.user());
        });
        s.route("GET", "/v1/tests/{id}/link", r -> {
            JsonObject test = store.require("tests", r.pathInt("id"));
            JsonObject user = r.user();
            if (attemptsLeft(store, test, user.get("id").getAsInt()) == 0) throw new BackendServer.ApiError(403, "No attempts left for this test");
            JsonObject link = new JsonObject();
            link.addProperty("onlineTestType", integer(test, "onlineTestType", 0));
            link.addProperty("testId", test.get("id").getAsInt());
            if (integer(test, "onlineTestType", 0) == BUILDER) {
                link.addProperty("isNative", 1);
                link.addProperty("cmsAccessToken", "cms-" + test.get("id").getAsInt() + "-" + user.get("id").getAsInt());
            }
            link.addProperty("url", s.baseUrl() + "tests/" + test.get("id").getAsInt() + "/attempt");
            return link;
        });
        s.route("GET", "/v1/leaderboard", r -> {
            r.user();
            int id = r.queryInt("batchTestId", 0);
            JsonObject test = id != 0 ? store.require("tests", id) : store.find("tests",
                    t -> integer(t, "courseId", 0) == r.queryInt("courseId", -1) && integer(t, "contentId", 0) == r.queryInt("contentId", -1));
            if (test == null) throw new BackendServer.ApiError(404, "No such test");
            List<JsonObject> ranked = ranked(store, test);
            int limit = r.queryInt("limit", 0);
            JsonArray board = new JsonArray();
            for (JsonObject row : limit > 0 && ranked.size() > limit ? ranked.subList(0, limit) : ranked) board.add(row);
            return board;
        });
    }

    private static JsonObject create(BackendServer s, Store store, Request r) throws BackendServer.ApiError {
        JsonObject user = tutor(r);
        JsonObject batch = batchByCode(store, r.path("batchCode"));
        JsonObject body = r.body();
        r.required("testName");
        int type = integer(body, "testType", 0);
        if (type < ONLINE || type > PRACTICE) throw new BackendServer.ApiError(400, "Unknown test type " + type);
        JsonObject test = new JsonObject();
        for (String key : new String[]{"testName", "testType", "onlineTestType", "subjectId", "subjectName", "chapterId", "chapterName",
                "topicIds", "resultCheck", "numberOfAttempts", "sendSMS", "resultSMS", "maxMarks", "negativeMarks", "passingMarks",
                "duration", "practiceTestUrls", "redirectionType", "categoryId"}) {
            if (body.has(key)) test.add(key, body.get(key));
        }
        for (String key : new String[]{"startTime", "endTime", "resultTime"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) test.addProperty(key, gmt(body.get(key).getAsString()));
        }
        if (type == PRACTICE) {
            if (array(test, "practiceTestUrls").size() == 0) throw new BackendServer.ApiError(400, "A practice test needs its question paper");
            JsonObject marks = new JsonObject();
            marks.addProperty("positive", 1.0); // a mark a question, until the tutor sets the marking
            marks.addProperty("negative", number(body, "negativeMarks", 0.0));
            test.add("marks", marks);
            test.addProperty("numberOfQuestions", (int) Math.round(number(body, "maxMarks", 0.0)));
        }
        test.addProperty("batchId", batch.get("id").getAsInt());
        test.addProperty("batchCode", text(batch, "batchCode"));
        test.addProperty("batchName", text(batch, "name"));
        test.addProperty("userId", user.get("id").getAsInt());
        test.addProperty("tutorName", text(user, "name"));
        test.addProperty("isAllSelected", 1);
        store.insert("tests", test);
        test.addProperty("batchTestId", test.get("id").getAsInt());
        JsonObject share = new JsonObject();
        share.addProperty("title", "New test for " + text(batch, "name"));
        share.addProperty("subTitle", text(test, "testName"));
        share.addProperty("shareText", text(user, "name") + " has assigned \"" + text(test, "testName") + "\" to " + text(batch, "name") + ".");
        JsonObject answer = new JsonObject();
        answer.add("test", test);
        answer.add("shareabilityData", share);
        return answer;
    }

    /** A tutor's view of a batch test: who it is for, who appeared, marks, ranks, sections, the practice paper. */
    private static JsonObject batchStats(Store store, JsonObject test) throws BackendServer.ApiError {
        JsonObject batch = store.require("batches", test.get("batchId").getAsInt());
        JsonArray selected = test.has("selectedIds") && !test.get("selectedIds").isJsonNull() ? test.getAsJsonArray("selectedIds") : batch.getAsJsonArray("studentIds");
        List<JsonObject> ranked = ranked(store, test);
        JsonObject stats = new JsonObject();
        JsonArray students = new JsonArray();
        double sum = 0, highest = 0;
        for (JsonElement id : selected) {
            JsonObject row = ranked.stream().filter(x -> x.get("studentId").getAsInt() == id.getAsInt()).findFirst().orElse(null);
            if (row == null) {
                row = new JsonObject();
                row.addProperty("studentId", id.getAsInt());
                row.addProperty("studentName", text(store.require("users", id.getAsInt()), "name"));
            } else {
                sum += row.get("marks").getAsDouble();
                highest = Math.max(highest, row.get("marks").getAsDouble());
            }
            students.add(row);
        }
        int appeared = (int) ranked.stream().filter(x -> contains(selected, x.get("studentId").getAsInt())).count();
        stats.addProperty("totalStudents", selected.size());
        stats.addProperty("appearedStudents", appeared);
        stats.addProperty("isAllSelected", integer(test, "isAllSelected", 1));
        stats.addProperty("isEditable", integer(test, "testType", 0) == PRACTICE && appeared > 0 ? 0 : 1);
        stats.add("selectedStudentsIds", selected);
        stats.add("unselectedStudentsIds", test.has("unselectedIds") && !test.get("unselectedIds").isJsonNull() ? test.get("unselectedIds") : new JsonArray());
        stats.add("maxMarks", test.get("maxMarks"));
        if (appeared > 0) {
            stats.addProperty("averageMarks", sum / appeared);
            stats.addProperty("highestMarks", highest);
        }
        stats.add("students", students);
        JsonArray sections = new JsonArray();
        for (JsonElement e : array(test, "sections")) {
            JsonObject section = e.getAsJsonObject().deepCopy();
            JsonArray marks = new JsonArray();
            for (JsonElement id : selected) {
                JsonObject mark = new JsonObject();
                mark.addProperty("studentId", id.getAsInt());
                mark.addProperty("studentName", text(store.require("users", id.getAsInt()), "name"));
                JsonObject attempt = attemptOf(store, test, id.getAsInt(), 1);
                for (JsonElement done : attempt == null ? new JsonArray() : array(attempt, "sections")) {
                    if (text(done.getAsJsonObject(), "name").equals(text(section, "name"))) mark.add("marks", done.getAsJsonObject().get("marks"));
                }
                marks.add(mark);
            }
            section.add("marks", marks);
            sections.add(section);
        }
        stats.add("sections", sections);
        if (integer(test, "testType", 0) == PRACTICE) {
            JsonObject details = new JsonObject();
            details.add("marks", test.get("marks"));
            details.addProperty("numberOfQuestions", integer(test, "numberOfQuestions", 0));
            details.addProperty("batchId", test.get("batchId").getAsInt());
            details.addProperty("testId", test.get("id").getAsInt());
            details.add("practiceTestUrls", array(test, "practiceTestUrls"));
            stats.add("testDetails", details);
        }
        stats.addProperty("courseId", integer(test, "courseId", 0));
        return stats;
    }

    /** A student's result: first and latest attempt, label, leaderboard size, attempts left, challenges, score card. */
    private static JsonObject studentStats(BackendServer s, Store store, JsonObject test, JsonObject user) throws BackendServer.ApiError {
        int userId = user.get("id").getAsInt();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject a : attempts(store, test)) if (a.get("studentId").getAsInt() == userId) mine.add(a);
        mine.sort(Comparator.comparingInt(a -> a.get("attempt").getAsInt()));
        List<JsonObject> ranked = ranked(store, test);
        JsonObject stats = new JsonObject();
        stats.addProperty("testId", test.get("id").getAsInt());
        JsonObject first = mine.isEmpty() ? null : attemptStats(s, test, mine.get(0), ranked, userId);
        JsonObject last = mine.size() < 2 ? null : attemptStats(s, test, mine.get(mine.size() - 1), ranked, userId);
        stats.add("firstAttempt", first);
        stats.add("lastAttempt", last);
        JsonObject best = last != null && number(last, "scoredMarks", -1) > number(first, "scoredMarks", -1) ? last : first;
        if (first != null && !first.get("isEvaluated").getAsBoolean()) stats.addProperty("resultLabel", "Evaluation pending");
        else if (best != null && best.has("scoredMarks") && test.has("passingMarks")) {
            boolean passed = best.get("scoredMarks").getAsDouble() * 100 / test.get("maxMarks").getAsDouble() >= test.get("passingMarks").getAsDouble();
            stats.addProperty("resultLabel", passed ? "Passed" : "Not passed");
        }
        stats.addProperty("limit", Math.min(10, ranked.size()));
        stats.addProperty("attemptsLeft", attemptsLeft(store, test, userId));
        if (integer(test, "testType", 0) != OFFLINE && test.has("batchCode")) challenges(s, store, test, userId, stats);
        JsonObject org = store.byId("organizations", integer(user, "organizationId", 0));
        if (org != null) {
            JsonObject organization = new JsonObject();
            organization.addProperty("orgName", text(org, "name"));
            organization.addProperty("appIconUrl", text(org, "appIconUrl"));
            stats.add("organization", organization);
        }
        if (best != null && best.has("scoredMarks")) {
            JsonObject template = new JsonObject();
            template.addProperty("titleColor", "#212121");
            template.addProperty("footerSubtitle", org == null ? "" : "Learn with " + text(org, "name"));
            JsonObject share = new JsonObject();
            share.addProperty("title", "Share your score");
            share.addProperty("footerTextColor", "#616161");
            share.addProperty("shareText", "I scored " + marks(best.get("scoredMarks").getAsDouble()) + "/" + marks(test.get("maxMarks").getAsDouble())
                    + " in " + text(test, "testName") + (best.get("rank").getAsInt() > 0 ? ", rank " + best.get("rank").getAsInt() : "") + "!");
            share.add("templateType", template);
            stats.add("shareabilityData", share);
        }
        return stats;
    }

    private static JsonObject attemptStats(BackendServer s, JsonObject test, JsonObject attempt, List<JsonObject> ranked, int userId) {
        double max = number(test, "maxMarks", 0);
        JsonObject stats = new JsonObject();
        stats.addProperty("maxMarks", max);
        boolean evaluated = !attempt.has("evaluated") || attempt.get("evaluated").getAsBoolean();
        stats.addProperty("isEvaluated", evaluated);
        if (attempt.has("submittedAt")) stats.addProperty("submissionTime", format(attempt.get("submittedAt").getAsString(), "dd MMM yyyy"));
        double sum = 0, time = 0, highest = 0;
        int times = 0;
        for (JsonObject row : ranked) {
            sum += row.get("marks").getAsDouble();
            highest = Math.max(highest, row.get("marks").getAsDouble());
            if (row.has("timeTaken")) {
                time += row.get("timeTaken").getAsDouble();
                times++;
            }
        }
        if (!ranked.isEmpty()) {
            stats.addProperty("maxScoredMarks", highest);
            stats.addProperty("avgMarks", sum / ranked.size());
            stats.addProperty("avgGrade", grade(sum / ranked.size(), max));
        }
        if (times > 0) stats.addProperty("avgTimeTaken", String.valueOf(Math.round(time / times)));
        if (attempt.has("timeTaken")) stats.addProperty("studentTimeTaken", String.valueOf(attempt.get("timeTaken").getAsInt()));
        if (evaluated && attempt.has("marks") && !attempt.get("marks").isJsonNull()) {
            double marks = attempt.get("marks").getAsDouble();
            stats.addProperty("scoredMarks", marks);
            stats.addProperty("studentObtainedGrade", grade(marks, max));
            // rank among the others' first attempts: the latest attempt's is the rank it would give
            stats.addProperty("rank", 1 + (int) ranked.stream()
                    .filter(x -> x.get("studentId").getAsInt() != userId && x.get("marks").getAsDouble() > marks).count());
        } else {
            stats.addProperty("rank", 0);
        }
        JsonArray sections = new JsonArray();
        for (JsonElement e : array(attempt, "sections")) {
            JsonObject section = new JsonObject();
            section.add("name", e.getAsJsonObject().get("name"));
            section.add("scoredMarks", e.getAsJsonObject().get("marks"));
            for (JsonElement t : array(test, "sections")) {
                if (text(t.getAsJsonObject(), "name").equals(text(e.getAsJsonObject(), "name"))) section.add("maxMarks", t.getAsJsonObject().get("maxMarks"));
            }
            sections.add(section);
        }
        stats.add("sectionsList", sections);
        String base = s.baseUrl() + "tests/" + test.get("id").getAsInt();
        stats.addProperty("solutionUrl", integer(test, "testType", 0) == OFFLINE ? ""
                : test.has("subjective") ? (evaluated ? base + "/answer-sheets/" + userId : "")
                : base + "/solutions?attempt=" + attempt.get("attempt").getAsInt());
        return stats;
    }

    /** The peer-challenge cards: the student's standing (or a call to start), how points are won, challenge more. */
    private static void challenges(BackendServer s, Store store, JsonObject test, int userId, JsonObject stats) {
        int testId = test.get("id").getAsInt();
        List<JsonObject> all = store.where("challenges", c -> c.get("batchTestId").getAsInt() == testId);
        String page = s.baseUrl() + "challenges/" + testId;
        JsonObject card = new JsonObject();
        JsonObject mine = points(all, userId);
        if (mine.get("count").getAsInt() == 0) {
            card.addProperty("heading", "You are missing out on challenge points!");
            card.addProperty("headingColor", "#009AE0");
            card.add("cta", link("View scoreboard", page + "/scoreboard"));
        } else {
            List<Integer> players = new ArrayList<>();
            for (JsonObject c : all) {
                for (String key : new String[]{"challengerId", "opponentId"}) if (!players.contains(c.get(key).getAsInt())) players.add(c.get(key).getAsInt());
            }
            int points = mine.get("points").getAsInt();
            int rank = 1 + (int) players.stream().filter(p -> points(all, p).get("points").getAsInt() > points).count();
            card.add("info", info("#" + rank, "Your rank"));
            card.add("info2", info(String.valueOf(points), "Points"));
            JsonObject footer = link("View all challenges", page);
            footer.addProperty("textColor", "#000000");
            card.add("footer", footer);
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("title", "Peer challenges");
        summary.add("scoreboardCard", card);
        stats.add("challengesCard", summary);
        JsonObject canWin = new JsonObject();
        canWin.addProperty("text", "Win 10 points for every challenge you win");
        JsonObject how = new JsonObject();
        how.addProperty("ifWon", 10);
        how.addProperty("ifLost", -5);
        how.addProperty("whenNotAttempted", 0);
        canWin.add("how", how);
        stats.add("canWinCard", canWin);
        stats.add("challengeFriendCTA", link("Challenge more friends", page + "/new?u={hash}"));
    }

    /** A user's challenges of a test: how many, and points (10 a win, -5 a loss, 0 while unanswered). */
    private static JsonObject points(List<JsonObject> challenges, int userId) {
        int count = 0, points = 0;
        for (JsonObject c : challenges) {
            if (c.get("challengerId").getAsInt() != userId && c.get("opponentId").getAsInt() != userId) continue;
            count++;
            if (c.has("winnerId") && !c.get("winnerId").isJsonNull()) points += c.get("winnerId").getAsInt() == userId ? 10 : -5;
        }
        JsonObject result = new JsonObject();
        result.addProperty("count", count);
        result.addProperty("points", points);
        return result;
    }

    private static JsonObject link(String text, String url) {
        JsonObject deeplink = new JsonObject();
        deeplink.addProperty("screen", "UTIL_WEBVIEW");
        deeplink.addProperty("paramOne", url);
        JsonObject link = new JsonObject();
        link.addProperty("text", text);
        link.add("deeplink", deeplink);
        return link;
    }

    private static JsonObject info(String heading, String subHeading) {
        JsonObject info = new JsonObject();
        info.addProperty("heading", heading);
        info.addProperty("subHeading", subHeading);
        return info;
    }

    /** Each student's first attempt that has marks, best first, with its rank (equal marks share a rank). */
    private static List<JsonObject> ranked(Store store, JsonObject test) throws BackendServer.ApiError {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : attempts(store, test)) {
            if (a.get("attempt").getAsInt() != 1 || !a.has("marks") || a.get("marks").isJsonNull()) continue;
            if (a.has("evaluated") && !a.get("evaluated").getAsBoolean()) continue;
            JsonObject row = new JsonObject();
            row.addProperty("studentId", a.get("studentId").getAsInt());
            row.addProperty("studentName", text(store.require("users", a.get("studentId").getAsInt()), "name"));
            row.add("marks", a.get("marks"));
            if (a.has("timeTaken")) row.add("timeTaken", a.get("timeTaken"));
            rows.add(row);
        }
        rows.sort((x, y) -> Double.compare(y.get("marks").getAsDouble(), x.get("marks").getAsDouble()));
        for (JsonObject row : rows) {
            row.addProperty("rank", 1 + (int) rows.stream().filter(o -> o.get("marks").getAsDouble() > row.get("marks").getAsDouble()).count());
        }
        return rows;
    }

    /** Attempts the student has left: -1 without a limit, 0 once all are used or the test has ended. */
    private static int attemptsLeft(Store store, JsonObject test, int userId) {
        if (test.has("endTime") && parse(test.get("endTime").getAsString()).before(new Date())) return 0;
        int allowed = integer(test, "numberOfAttempts", 1);
        if (allowed < 0) return -1;
        long used = attempts(store, test).stream().filter(a -> a.get("studentId").getAsInt() == userId).count();
        return (int) Math.max(0, allowed - used);
    }

    private static String grade(double marks, double max) {
        double percent = max <= 0 ? 0 : marks * 100 / max;
        return percent >= 80 ? "A" : percent >= 60 ? "B" : percent >= 40 ? "C" : "D";
    }

    private static double checked(JsonObject test, double marks) throws BackendServer.ApiError {
        if (marks < 0 || marks > number(test, "maxMarks", 0)) throw new BackendServer.ApiError(400, "Marks must be between 0 and " + marks(number(test, "maxMarks", 0)));
        return marks;
    }

    private static List<JsonObject> attempts(Store store, JsonObject test) {
        return store.where("testAttempts", a -> a.get("batchTestId").getAsInt() == test.get("id").getAsInt());
    }

    private static JsonObject attemptOf(Store store, JsonObject test, int studentId, int attempt) {
        return store.find("testAttempts", a -> a.get("batchTestId").getAsInt() == test.get("id").getAsInt()
                && a.get("studentId").getAsInt() == studentId && a.get("attempt").getAsInt() == attempt);
    }

    /** The student's first attempt, made when the tutor enters marks for an offline test. */
    private static JsonObject firstAttempt(Store store, JsonObject test, int studentId) {
        JsonObject attempt = attemptOf(store, test, studentId, 1);
        if (attempt != null) return attempt;
        attempt = new JsonObject();
        attempt.addProperty("batchTestId", test.get("id").getAsInt());
        attempt.addProperty("studentId", studentId);
        attempt.addProperty("attempt", 1);
        return store.insert("testAttempts", attempt);
    }

    private static JsonObject tutor(Request r) throws BackendServer.ApiError {
        JsonObject user = r.user();
        if (integer(user, "type", 0) != 3) throw new BackendServer.ApiError(403, "Only a tutor can manage tests");
        return user;
    }

    /** A test of the tutor's own batch. */
    private static JsonObject ownTest(Store store, Request r) throws BackendServer.ApiError {
        JsonObject user = tutor(r);
        JsonObject test = store.require("tests", r.pathInt("id"));
        JsonObject batch = store.require("batches", integer(test, "batchId", 0));
        if (batch.get("tutorId").getAsInt() != user.get("id").getAsInt()) throw new BackendServer.ApiError(403, "Not a test of your batch");
        return test;
    }

    private static JsonObject batchByCode(Store store, String code) throws BackendServer.ApiError {
        JsonObject batch = store.find("batches", b -> code.equals(text(b, "batchCode")));
        if (batch == null) throw new BackendServer.ApiError(404, "No batch " + code);
        return batch;
    }

    private static JsonArray subjects(Store store, String batchCode) {
        JsonArray subjects = new JsonArray();
        for (JsonObject subject : store.where("subjects", x -> batchCode.equals(text(x, "batchCode")))) {
            JsonObject item = new JsonObject();
            item.add("id", subject.get("id"));
            item.add("name", subject.get("name"));
            subjects.add(item);
        }
        return subjects;
    }

    private static final String GMT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** A time the app sends (yyyy-MM-dd'T'HH:mm:ss.SSSZ, with its offset) as stored, in GMT. */
    private static String gmt(String time) throws BackendServer.ApiError {
        if (time.endsWith("Z")) return time;
        try {
            return formatter(GMT).format(formatter("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(time));
        } catch (ParseException e) {
            throw new BackendServer.ApiError(400, "Unreadable time " + time);
        }
    }

    private static Date parse(String gmt) {
        try {
            return formatter(GMT).parse(gmt);
        } catch (ParseException e) {
            return new Date(Long.MAX_VALUE);
        }
    }

    private static String format(String gmt, String pattern) {
        return formatter(pattern).format(parse(gmt));
    }

    private static SimpleDateFormat formatter(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String marks(double marks) {
        return marks == Math.rint(marks) ? String.valueOf((long) marks) : String.format(Locale.US, "%.2f", marks);
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static boolean contains(JsonArray ids, int id) {
        for (JsonElement e : ids) if (e.getAsInt() == id) return true;
        return false;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int integer(JsonObject o, String key, int fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
    }

    private static double number(JsonObject o, String key, double fallback) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : fallback;
    }
}
