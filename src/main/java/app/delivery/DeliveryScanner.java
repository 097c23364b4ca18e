/*
 * Turns scanned box QR text into parsed requests and folds each scan into JSON task objects kept
 * under a root object. parseQr validates the text. scanBox then picks, reuses or creates the task
 * stored under "active", archiving displaced tasks into "history", records the box in a per-order
 * batch and recomputes totals through normalizeTask. Tasks also carry a multi-load delivery state
 * (deliveryBatches, deferred box keys, the current load), which deferRemainingBoxes,
 * startNextLoad, markCurrentLoadBox and completeDeliveryBatch move forward. Every method is static
 * and changes the passed JSONObjects in place, so state is shared only through those objects. Box
 * keys take the form "<batch key>|<box>" and batch keys the form "<order>#<total>".
 */
package app.delivery;

import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract but holds only static members, so it is used purely through its static
 * methods.
 */
public abstract class DeliveryScanner {
    /**
     * Upper bound for a parsed box total, and the cap applied to a task's summed totalBox in
     * addBatch and normalizeTask.
     */
    private static final int MAX_BOXES = 500;
    /**
     * Longest order or task key that parseQr accepts in its character-class check.
     */
    private static final int MAX_PARSED_FIELD_LENGTH = 40;
    /**
     * appendRecentScan keeps this many entries: the newest four old ones plus the one being added.
     */
    private static final int MAX_RECENT_SCANS = 5;

    /**
     * Tries pipe-separated layouts in a fixed order, falls back to keyword regexes over free text,
     * and then validates everything in one place. Null, blank or invalid input returns null. For
     * example, "YGO5|T1|A100|12345678-9|2/5|S" gives task key T1, order key A100, box 2 of 5, mode
     * code "S" and explicitTaskId true.
     */
    public static ParsedAddress parseQr(String content) {
        // Null is turned into an empty string, so null and blank text both return null on the next
        // line.
        String trimmed = content == null ? "" : content.trim();
        if (trimmed.length() == 0) return null;

        // The limit of -1 keeps trailing empty fields, so the field-count checks below still hold
        // when the last fields are blank; "A|B|" gives three parts, not two.
        String[] parts = trimmed.split("\\|", -1);
        String taskId = "";
        String orderId;
        String rut;
        String slashBoxToken;
        String company = "";
        String address = "";
        String comuna = "";
        String modeCode = "";
        String depotName = "";
        boolean explicitTaskId = false;
        // Layout YGO5: tag, task id, order, rut and box token. With 6 to 8 fields only a mode code
        // follows, and fields 6 and 7 are ignored. With 9 or more, company, address, comuna and
        // mode follow, and field 9 is an optional depot. Only this layout sets explicitTaskId.
        if (parts.length >= 6 && "YGO5".equalsIgnoreCase(parts[0].trim())) {
            taskId = parts[1].trim();
            orderId = parts[2].trim();
            rut = parts[3].trim();
            slashBoxToken = parts[4].trim();
            if (parts.length >= 9) {
                // The descriptive fields are kept untrimmed here, unlike the id fields; mergeField
                // trims them later.
                company = parts[5];
                address = parts[6];
                comuna = parts[7];
                modeCode = parts[8];
                if (parts.length >= 10) depotName = parts[9];
            } else {
                modeCode = parts[5];
            }
            explicitTaskId = true;
        } else if (parts.length >= 7 && "YGO2".equalsIgnoreCase(parts[0].trim())) {
            orderId = parts[1].trim();
            rut = parts[2].trim();
            slashBoxToken = parts[3].trim();
            company = parts[4];
            address = parts[5];
            comuna = parts[6];
            if (parts.length >= 8) modeCode = parts[7];
            if (parts.length >= 9) depotName = parts[8];
        } else if (parts.length >= 5 && "YGO4".equalsIgnoreCase(parts[0].trim())) {
            orderId = parts[1].trim();
            rut = parts[2].trim();
            slashBoxToken = parts[3].trim();
            if (parts.length >= 8) {
                company = parts[4];
                address = parts[5];
                comuna = parts[6];
                modeCode = parts[7];
                if (parts.length >= 9) depotName = parts[8];
            } else {
                modeCode = parts[4];
            }
        } else if (parts.length == 3 &&
                SLASH_RANGE_PATTERN.matcher(parts[1].trim()).matches()) {
            orderId = parts[0].trim();
            slashBoxToken = parts[1].trim();
            rut = parts[2].trim();
        } else if (parts.length >= 4 && "YGO3".equalsIgnoreCase(parts[0].trim())) {
            orderId = parts[1].trim();
            slashBoxToken = parts[2].trim();
            rut = parts[3].trim();
        } else if (parts.length == 3) {
            orderId = parts[0].trim();
            rut = parts[1].trim();
            slashBoxToken = parts[2].trim();
        } else {
            // Free text: each regex takes its first match anywhere in the text, so fields may
            // appear in any order and be mixed with other words.
            Matcher orderMatcher = ORDER_PATTERN.matcher(trimmed);
            Matcher rutMatcher = RUT_PATTERN.matcher(trimmed);
            Matcher boxMatcher = BOX_PATTERN.matcher(trimmed);
            Matcher boxRangeMatcher = BOX_RANGE_PATTERN.matcher(trimmed);
            orderId = orderMatcher.find() ? orderMatcher.group(1) : "";
            rut = rutMatcher.find() ? rutMatcher.group(1) : "";
            // The keyword form (BOX_PATTERN) is tried before a bare digit pair. Either match is
            // rewritten as "n/m" so that SLASH_RANGE_PATTERN can validate it below; for example "B
            // 3-7" becomes "3/7".
            if (boxMatcher.find()) {
                slashBoxToken = boxMatcher.group(1) + '/' + boxMatcher.group(2);
            } else if (boxRangeMatcher.find()) {
                slashBoxToken = boxRangeMatcher.group(1) + '/' + boxRangeMatcher.group(2);
            } else {
                slashBoxToken = "";
            }
            // When no keyword order was found, whitespace and pipes are removed and the whole
            // remainder is taken as the order if it starts with a letter and is 5 to 41 characters
            // long, optionally after "ORDER:".
            if (orderId.length() == 0) {
                String compact = trimmed.replaceAll("[\\s|]", "");
                Matcher simpleOrderMatcher = SIMPLE_ORDER_PATTERN.matcher(compact);
                if (simpleOrderMatcher.matches()) {
                    orderId = simpleOrderMatcher.group(1);
                }
            }
        }
        // Both keys are uppercased with whitespace removed. Without an explicit task id, the task
        // key is the order key.
        String orderKey = normalizeRut(orderId);
        String taskKey = normalizeRut(taskId.length() > 0 ? taskId : orderKey);
        Matcher slashMatcher = SLASH_RANGE_PATTERN.matcher(slashBoxToken);
        // The rut becomes its canonical form, or an empty string when it does not look like one.
        String normalizedRut = normalizeRutDigits(rut);
        // Rejects the input unless both keys are 1 to 40 characters of letters, digits, '_' or
        // '-'. A customer key must also be derivable, from a valid rut, a HOMEY company or an
        // explicit task id. Finally, the box token must be exactly "n/m".
        if (!orderKey.matches("[A-Za-z0-9_-]{1," + MAX_PARSED_FIELD_LENGTH + '}')
                || !taskKey.matches("[A-Za-z0-9_-]{1," + MAX_PARSED_FIELD_LENGTH + '}')
                || resolveCustomerKey(normalizedRut, company, taskKey, explicitTaskId).length() == 0
                || !slashMatcher.matches()) {
            return null;
        }
        try {
            // Digit runs too long for an int throw NumberFormatException, which returns null. The
            // accepted range is 1 <= box <= total <= MAX_BOXES, so "0/3", "4/3" and "1/501" are
            // all rejected.
            int box = Integer.parseInt(slashMatcher.group(1));
            int total = Integer.parseInt(slashMatcher.group(2));
            if (box < 1 || total < 1 || box > total || total > MAX_BOXES) {
                return null;
            }
            return new ParsedAddress(
                    taskKey, orderKey, normalizedRut, box, total,
                    company, address, comuna, modeCode, depotName, explicitTaskId);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Lowercases with the ROOT locale and removes every character that is not a Unicode letter or
     * digit. mergeField uses this to compare texts regardless of case, spacing and punctuation;
     * "Av. Los Leones 10" and "av los leones 10" both become "avlosleones10".
     */
    public static String normalizeKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]", "");
    }

    public static String normalizeRutDigits(String value) {
        String raw = value == null ? "" : value.trim().replace(".", "").replaceAll("\\s+", "")
                .toUpperCase(java.util.Locale.ROOT);
        String fixed = raw.replace('O', '0').replace('I', '1').replace('B', '8');
        return fixed.matches("\\d{7,8}-?[0-9K]") ? fixed : "";
    }

    /**
     * Checks in order of precedence. A valid rut gives "RUT:<rut>". Without one, a company that is
     * exactly HOMEY, optionally followed by a digit from 1 to 5, gives "HOMEY:" plus its
     * normalizeKey form, so "homey 3" becomes "HOMEY:homey3". Anything else gives "", which
     * callers treat as having no customer.
     */
    public static String customerKeyFromRut(String rut, String company) {
        String normalized = normalizeRutDigits(rut);
        if (normalized.length() > 0) return "RUT:" + normalized;
        String companyKey = normalizeKey(company);
        String rawCompany = company == null ? "" : company.trim()
                .replaceAll("\\s+", " ").toUpperCase(java.util.Locale.ROOT);
        if (rawCompany.matches("HOMEY(?:\\s*[1-5])?") && companyKey.length() > 0) {
            return "HOMEY:" + companyKey;
        }
        return "";
    }

    /**
     * A "TASK:" key is produced only when the rut is unusable and the QR carried an explicit task
     * id. A valid rut still wins over an explicit task id.
     */
    public static String resolveCustomerKey(String rut, String company,
                                            String taskIdRaw, boolean explicitTaskId) {
        String normalized = normalizeRutDigits(rut);
        String taskId = normalizeRut(taskIdRaw);
        if (normalized.length() == 0 && explicitTaskId && taskId.length() > 0) {
            return "TASK:" + taskId;
        }
        return customerKeyFromRut(rut, company);
    }

    /**
     * Checks the rut alone first, so a valid rut overrides any stored customerKey. A stored key is
     * used next. The last call can only yield a HOMEY key, since the rut has already failed by
     * then.
     */
    public static String customerKeyOf(org.json.JSONObject task) {
        if (task == null) return "";
        String key = customerKeyFromRut(task.optString("rut", ""), "");
        if (key.length() > 0) return key;
        String stored = task.optString("customerKey", "").trim();
        if (stored.length() > 0) return stored;
        return customerKeyFromRut(task.optString("rut", ""), task.optString("company", ""));
    }

    /**
     * Accepts "S" or "D", or the full words in any case. Anything else, including null, gives "".
     */
    public static String normalizeMode(String value) {
        String normalized = value == null ? ""
                : value.trim().toUpperCase(java.util.Locale.ROOT);
        if ("S".equals(normalized) || "shipping".equalsIgnoreCase(normalized)) {
            return "shipping";
        }
        if ("D".equals(normalized) || "delivery".equalsIgnoreCase(normalized)) {
            return "delivery";
        }
        return "";
    }

    /**
     * A task with no mode field counts as delivery. A stored value that is not recognised gives
     * "".
     */
    public static String modeOf(org.json.JSONObject task) {
        return task == null ? "delivery"
                : normalizeMode(task.optString("mode", "delivery"));
    }

    /**
     * Goes through toIntSet, so only positive entries count, and searching for 0 or a negative
     * value returns false.
     */
    public static boolean containsInt(JSONArray array, int value) {
        return toIntSet(array).contains(value);
    }

    /**
     * Lists the numbers from 1 to total that are absent from the array, collapsing consecutive
     * gaps into ranges. With scanned [2,3] and total 6, the result is "1, 4-6". The result is ""
     * when nothing is missing or total is not positive. Entries outside 1 to total have no effect.
     */
    public static String formatMissingBoxes(JSONArray array, int total, String separator) {
        if (total <= 0) return "";
        HashSet<Integer> values = toIntSet(array);
        StringBuilder result = new StringBuilder();
        for (int box = 1; box <= total; ) {
            if (values.contains(box)) {
                box++;
                continue;
            }
            int start = box;
            while (box <= total && !values.contains(box)) box++;
            if (result.length() > 0) result.append(separator);
            result.append(start);
            if (box - 1 > start) result.append('-').append(box - 1);
        }
        return result.toString();
    }

    /**
     * With per-order batches, each batch's missing boxes are prefixed with its id and a dash, and
     * batches with nothing missing are left out. For A100 (3 boxes, scanned [1]) and B7 (2 boxes,
     * both scanned) the result is "A100-2-3". Without batches, the task-level totalBox and
     * scannedBoxes are used; a null object gives "".
     */
    public static String describeScannedBoxes(org.json.JSONObject activeBatch) {
        StringBuilder result = new StringBuilder();
        org.json.JSONArray batches = activeBatch == null
                ? null : activeBatch.optJSONArray("batches");
        if (batches != null && batches.length() > 0) {
            for (int index = 0; index < batches.length(); index++) {
                org.json.JSONObject item = batches.optJSONObject(index);
                if (item == null) continue;
                int total = Math.max(0, item.optInt("totalBox", 0));
                // batchId is preferred, with batchKey as the fallback when batchId is absent.
                String batchId = item.optString("batchId",
                        item.optString("batchKey", "")).trim();
                String text = formatMissingBoxes(item.optJSONArray("scannedBoxes"), total, ", ");
                if (text.length() == 0) continue;
                if (result.length() > 0) result.append(", ");
                if (batchId.length() > 0) result.append(batchId).append('-');
                result.append(text);
            }
            return result.toString();
        }
        int total = activeBatch == null ? 0 : activeBatch.optInt("totalBox", 0);
        JSONArray scanned = activeBatch == null ? null : activeBatch.optJSONArray("scannedBoxes");
        return result.append(formatMissingBoxes(scanned, total, ", ")).toString();
    }

    /**
     * Sums, per batch, the total minus the distinct scanned numbers that lie within 1 to total. A
     * batch of 5 with scanned [1,1,7] therefore has 4 remaining. The argument must be non-null,
     * since it is dereferenced directly.
     */
    public static int countRemainingBoxes(org.json.JSONObject activeBatch) {
        JSONArray batches = activeBatch.optJSONArray("batches");
        if (batches != null && batches.length() > 0) {
            int total = 0;
            for (int index = 0; index < batches.length(); index++) {
                org.json.JSONObject item = batches.optJSONObject(index);
                if (item == null) continue;
                int batchTotal = Math.max(0, item.optInt("totalBox", 0));
                int scanned = countValidBoxes(item.optJSONArray("scannedBoxes"), batchTotal);
                total += Math.max(0, batchTotal - scanned);
            }
            return total;
        }
        int total = Math.max(0, activeBatch.optInt("totalBox", 0));
        JSONArray scanned = activeBatch.optJSONArray("scannedBoxes");
        return Math.max(0, total - countValidBoxes(scanned, total));
    }

    /**
     * Fills the result for a scan whose batch is already full. When the whole task is not yet
     * fully scanned, the outcome code is "duplicate" and both messages give the remaining count
     * and the missing list. Otherwise the code is "customer_complete". isPhotoUploaded receives
     * the whole-task scan state, and json always points at the given object.
     */
    public static void setCompletionResult(org.json.JSONObject activeBatch, DeliveryDetails details) {
        details.json = activeBatch;
        details.isPhotoUploaded = isAllBoxesScanned(activeBatch);
        if (!details.isPhotoUploaded) {
            details.orderId = "duplicate";
            details.address = describeScannedBoxes(activeBatch);
            int remaining = countRemainingBoxes(activeBatch);
            details.comuna = "当前批次已完成，不增加箱数；整单还差 "
                    + remaining + " 箱：" + details.address;
            details.batchKey = "Este lote ya está completo; no se suma la caja; faltan "
                    + remaining + " cajas: " + details.address;
            return;
        }
        details.orderId = "customer_complete";
        details.comuna = "客户该批次已经完成，本次不增加箱数。";
        details.batchKey = "Este lote del cliente ya está completo; no se suma la caja.";
    }

    /**
     * Walks from the newest entry (the end) backwards and stops at the first open match. A null or
     * empty first key returns false at once; tasks must be non-null.
     */
    public static boolean containsMatchingTask(JSONArray tasks, String fieldA, String fieldB, String mode, boolean explicitTaskId) {
        if (fieldA == null || fieldA.length() == 0) return false;
        for (int i = tasks.length() - 1; i >= 0; i--) {
            if (isOpenMatch(tasks.optJSONObject(i), fieldA, fieldB, mode, explicitTaskId)) return true;
        }
        return false;
    }

    /**
     * A task is open when it matches by identity and mode and has no completion, photo or
     * exception flag and no "exception" status.
     */
    public static boolean isOpenMatch(org.json.JSONObject task, String fieldA, String fieldB, String mode, boolean explicitTaskId) {
        return task != null && matchesTask(task, fieldA, fieldB, explicitTaskId)
                && normalizeMode(mode).equals(modeOf(task))
                && !task.optBoolean("completed", false)
                && !task.optBoolean("photoUploaded", false)
                && !task.optBoolean("boxPhotoUploaded", false)
                && !task.optBoolean("envelopePhotoUploaded", false)
                && !task.optBoolean("exception", false)
                && !"exception".equalsIgnoreCase(task.optString("status", ""));
    }

    /**
     * With an explicit task id, the normalised id must equal the task's id or the batchId of one
     * of its batches, and customerKey is ignored. Otherwise customerKey must be non-empty and
     * equal customerKeyOf(task).
     */
    public static boolean matchesTask(org.json.JSONObject task, String customerKey, String taskIdRaw, boolean explicitTaskId) {
        if (task == null) return false;
        if (explicitTaskId) {
            String taskId = normalizeRut(taskIdRaw);
            if (taskId.length() == 0) return false;
            if (taskId.equals(taskIdOf(task))) return true;
            JSONArray batches = task.optJSONArray("batches");
            if (batches == null) return false;
            for (int index = 0; index < batches.length(); index++) {
                org.json.JSONObject batch = batches.optJSONObject(index);
                if (batch != null && taskId.equals(normalizeRut(batch.optString("batchId", "")))) {
                    return true;
                }
            }
            return false;
        }
        return customerKey != null && customerKey.length() > 0
                && customerKey.equals(customerKeyOf(task));
    }

    /**
     * Only the stored keys are normalised; the argument is compared as given, so callers pass keys
     * already built by buildBatchKey or normalizeRut.
     */
    public static org.json.JSONObject findBatchByKey(String batchKey, org.json.JSONObject task) {
        if (task == null || batchKey == null) return null;
        JSONArray batches = task.optJSONArray("batches");
        if (batches == null) return null;
        for (int i = 0; i < batches.length(); i++) {
            org.json.JSONObject batch = batches.optJSONObject(i);
            if (batch != null && batchKey.equals(normalizeRut(batch.optString("batchKey", "")))) {
                return batch;
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose batchNumber equals the requested one. Numbers of 0 or below
     * are never looked up.
     */
    public static org.json.JSONObject findDeliveryBatch(org.json.JSONObject root, int batchNumber) {
        if (root == null || batchNumber <= 0) return null;
        org.json.JSONArray batches = root.optJSONArray("deliveryBatches");
        if (batches == null) return null;
        for (int index = 0; index < batches.length(); index++) {
            org.json.JSONObject batch = batches.optJSONObject(index);
            if (batch != null && batch.optInt("batchNumber", 0) == batchNumber) return batch;
        }
        return null;
    }

    /**
     * A delivery batch is ready when its status is pending_delivery and it has at least totalBox
     * scanned keys. When totalBox is absent, the planned key count is used instead. A total of
     * zero is never ready.
     */
    public static boolean isReadyForDelivery(org.json.JSONObject batch) {
        if (batch == null || !"pending_delivery".equals(batch.optString("status", ""))) {
            return false;
        }
        org.json.JSONArray planned = batch.optJSONArray("plannedBoxKeys");
        org.json.JSONArray scanned = batch.optJSONArray("scannedBoxKeys");
        int total = Math.max(0, batch.optInt("totalBox",
                planned == null ? 0 : planned.length()));
        return total > 0 && scanned != null && scanned.length() >= total;
    }

    /**
     * True when some delivery batch is ready. Otherwise the task must be fully scanned and not yet
     * completed.
     */
    public static boolean canCompleteDelivery(org.json.JSONObject root) {
        if (findActiveBatch(root) != null) return true;
        return root != null && root.optBoolean("allScanned", false)
                && !root.optBoolean("completed", false);
    }

    /**
     * Detects a rescan of an order that is already closed. The task must match by identity and
     * mode, carry a completion or photo flag, and hold a batch under batchKey whose box set is
     * full. scanBox uses this to answer without reopening the task.
     */
    public static boolean isCompletedBatchFor(org.json.JSONObject task, String customerKey, String batchKey,
                                              String taskId, String mode, boolean explicitTaskId) {
        if (task == null || !matchesTask(task, customerKey, taskId, explicitTaskId)
                || !normalizeMode(mode).equals(modeOf(task))) {
            return false;
        }
        if (!(task.optBoolean("completed", false) || task.optBoolean("photoUploaded", false)
                || task.optBoolean("boxPhotoUploaded", false)
                || task.optBoolean("envelopePhotoUploaded", false))) {
            return false;
        }
        org.json.JSONObject batch = findBatchByKey(batchKey, task);
        return batch != null && isFullBoxSet(batch.optJSONArray("scannedBoxes"),
                batch.optInt("totalBox", 0));
    }

    /**
     * Only runs on a task in the deferred state. It rebuilds both deferred lists without this box;
     * for example, box 3 of prefix "A100#5" removes the key "A100#5|3" and the number 3.
     */
    public static void removeDeferredBox(org.json.JSONObject batch, String prefix, int box) throws JSONException {
        if (!batch.optBoolean("deferredForNextDelivery", false)) return;
        org.json.JSONArray deferredKeys = batch.optJSONArray("deferredBoxKeys");
        if (deferredKeys != null) {
            String key = boxKey(box, prefix);
            org.json.JSONArray next = new org.json.JSONArray();
            for (int index = 0; index < deferredKeys.length(); index++) {
                String item = deferredKeys.optString(index, "");
                if (!key.equals(item)) next.put(item);
            }
            batch.put("deferredBoxKeys", next);
        }
        org.json.JSONArray deferredNumbers = batch.optJSONArray("deferredBoxNumbers");
        if (deferredNumbers != null) {
            org.json.JSONArray next = new org.json.JSONArray();
            for (int index = 0; index < deferredNumbers.length(); index++) {
                if (deferredNumbers.optInt(index, 0) != box) next.put(deferredNumbers.optInt(index, 0));
            }
            batch.put("deferredBoxNumbers", next);
        }
    }

    /**
     * Combines the normalised order with the box total: "a100" and 5 give "A100#5". A negative
     * total becomes 0, and an empty order gives "". The same order with a different total
     * therefore forms a separate batch.
     */
    public static String buildBatchKey(int total, String orderId) {
        String id = normalizeRut(orderId);
        return id.length() == 0 ? ""
                : new StringBuilder(id).append('#').append(Math.max(0, total)).toString();
    }

    /**
     * Trims first, then cuts to at most max characters. Null gives "".
     */
    public static String truncate(int max, String s) {
        String value = s == null ? "" : s.trim();
        return value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * Removes all whitespace and uppercases, nothing else. It is used for every id and key, not
     * only ruts: " a 100 " becomes "A100".
     */
    public static String normalizeRut(String value) {
        return value == null ? "" : value.trim().replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Picks the first field present among deliveryTaskId, taskId, batchId and orderId. optString
     * falls back only when a key is absent, so a present but empty deliveryTaskId yields "".
     */
    public static String taskIdOf(org.json.JSONObject task) {
        if (task == null) return "";
        return normalizeRut(task.optString("deliveryTaskId",
                task.optString("taskId", task.optString("batchId",
                        task.optString("orderId", "")))));
    }

    /**
     * Writes the id into three fields only when the task has no id yet or already has this one. A
     * task bound to a different id is left unchanged, and a blank id does nothing.
     */
    public static void bindTaskId(String taskId, org.json.JSONObject task) throws JSONException {
        String normalized = normalizeRut(taskId);
        if (task == null || normalized.length() == 0) return;
        String existing = taskIdOf(task);
        if (existing.length() > 0 && !existing.equals(normalized)) return;
        task.put("deliveryTaskId", normalized);
        task.put("taskId", normalized);
        task.put("batchKey", normalized);
    }

    /**
     * Counts distinct positive entries within 1 to total. With total 3, the list [1,1,2,9] counts
     * 2.
     */
    public static int countValidBoxes(JSONArray array, int total) {
        if (total <= 0) return 0;
        int count = 0;
        for (Integer box : toIntSet(array)) {
            if (box != null && box >= 1 && box <= total) count++;
        }
        return count;
    }

    /**
     * Builds a new array of the non-empty string forms, keeping the first occurrence of each value
     * in order. A null source gives an empty array.
     */
    public static JSONArray distinctCopy(JSONArray source) {
        JSONArray result = new JSONArray();
        if (source == null) return result;
        for (int i = 0; i < source.length(); i++) {
            String value = source.optString(i, "");
            if (value.length() > 0 && !containsString(result, value)) result.put(value);
        }
        return result;
    }

    /**
     * Shipping doubles the count, so 3 boxes need 6 stickers. The product is computed as a long
     * and clamped to Integer.MAX_VALUE, and negative counts become 0.
     */
    public static int stickerCount(int boxCount, String mode) {
        int multiplier = "shipping".equals(normalizeMode(mode)) ? 2 : 1;
        long result = (long) Math.max(0, boxCount) * multiplier;
        return (int) Math.min(Integer.MAX_VALUE, result);
    }

    /**
     * Performs two separate steps. First, a fully scanned task that has no delivery batches gets
     * batch 1, planned and scanned from its distinct scanned keys, with status completed or
     * pending_delivery. Second, during a started next load, the current load's keys are copied
     * into the active delivery batch, and a loading batch moves to pending_delivery once it
     * reaches its totalBox. The getOrCreateArray calls also add empty arrays as a side effect.
     */
    public static void advanceLoadState(org.json.JSONObject root) throws JSONException {
        if (getOrCreateArray("deliveryBatches", root).length() == 0
                && root.optBoolean("allScanned", false)
                && getOrCreateArray("scannedBoxKeys", root).length() > 0) {
            JSONArray scanned = distinctCopy(root.optJSONArray("scannedBoxKeys"));
            setDeliveryBatch(root, 1, scanned, scanned,
                    root.optBoolean("completed", false) ? "completed" : "pending_delivery");
            root.put("activeDeliveryBatchNumber", 1);
        }
        if (!root.optBoolean("nextLoadStarted", false)) return;
        org.json.JSONObject active = findDeliveryBatch(root,
                root.optInt("activeDeliveryBatchNumber", 0));
        if (active == null) return;
        JSONArray scanned = getOrCreateArray("scannedBoxKeys", active);
        JSONArray currentList = root.optJSONArray("currentLoadBoxKeys");
        if (currentList != null) {
            for (int index = 0; index < currentList.length(); index++) {
                String key = currentList.optString(index, "");
                if (!containsString(scanned, key)) scanned.put(key);
            }
        }
        if (scanned.length() >= active.optInt("totalBox", 0)
                && "loading".equals(active.optString("status", ""))) {
            active.put("status", "pending_delivery");
        }
    }

    /**
     * Creates the numbered delivery batch or updates it in place. Planned and scanned keys are
     * deduplicated, and totalBox is set to the planned count. Box numbers come from the planned
     * keys, and updatedAt is stamped. Numbers of 0 or below are ignored.
     */
    public static void setDeliveryBatch(org.json.JSONObject root, int number, JSONArray planned,
                                        JSONArray scanned, String status) throws JSONException {
        if (number <= 0) return;
        JSONArray deliveryBatches = getOrCreateArray("deliveryBatches", root);
        JSONObject batch = findDeliveryBatch(root, number);
        if (batch == null) {
            batch = new JSONObject();
            batch.put("batchNumber", number);
            deliveryBatches.put(batch);
        }
        JSONArray plannedKeys = distinctCopy(planned);
        JSONArray scannedKeys = distinctCopy(scanned);
        batch.put("plannedBoxKeys", plannedKeys);
        batch.put("scannedBoxKeys", scannedKeys);
        // Box numbers are taken from the part after the last '|' of each planned key.
        JSONArray boxNumbers = new JSONArray();
        for (int index = 0; index < plannedKeys.length(); index++) {
            String key = plannedKeys.optString(index, "");
            // For the key "A100#5|3", the text after the last '|' is "3", so box 3 is recorded.
            // Keys without '|', or with a non-numeric tail, add nothing.
            int separator = key.lastIndexOf('|');
            if (separator >= 0) {
                try {
                    int box = Integer.parseInt(key.substring(separator + 1));
                    if (box > 0 && !containsInt(boxNumbers, box)) boxNumbers.put(box);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        batch.put("boxNumbers", boxNumbers);
        batch.put("totalBox", plannedKeys.length());
        // A completed batch is only overwritten by another completed status.
        if (!"completed".equals(batch.optString("status", "")) || "completed".equals(status)) {
            batch.put("status", status);
        }
        batch.put("updatedAt", System.currentTimeMillis());
    }

    /**
     * Collects every unscanned box across the order batches as numbers, and also as keys when the
     * batch has a batchKey. If nothing is missing, it returns 0 after only normalizing the task.
     * Otherwise it records a pending_delivery batch for what has been loaded and a deferred batch
     * numbered one higher for the rest, clears the next-load state, and returns the number
     * deferred. For batch "A100#5" with scanned [1,2,4], the keys are "A100#5|3" and "A100#5|5",
     * and it returns 2.
     */
    public static int deferRemainingBoxes(String operator, org.json.JSONObject root) throws JSONException {
        normalizeTask(root.optString("mode", "delivery"), operator, root);
        boolean inNextLoad = root.optBoolean("nextLoadStarted", false);
        // During a next load, the loaded part is the current load under its own number. Otherwise
        // it is all scanned keys, as batch 1.
        int firstNumber = inNextLoad ? Math.max(1, root.optInt("currentLoadNumber", 1)) : 1;
        JSONArray firstPlanned = inNextLoad
                ? distinctCopy(root.optJSONArray("currentLoadBoxKeys"))
                : distinctCopy(root.optJSONArray("scannedBoxKeys"));
        JSONArray keys = new JSONArray();
        JSONArray numbers = new JSONArray();
        JSONArray batches = root.optJSONArray("batches");
        if (batches != null && batches.length() > 0) {
            for (int index = 0; index < batches.length(); index++) {
                org.json.JSONObject batch = batches.optJSONObject(index);
                if (batch == null) continue;
                String prefix = normalizeRut(batch.optString("batchKey", ""));
                int total = Math.max(0, batch.optInt("totalBox", 0));
                HashSet<Integer> scanned = toIntSet(batch.optJSONArray("scannedBoxes"));
                for (int box = 1; box <= total; box++) {
                    if (scanned.contains(box)) continue;
                    if (prefix.length() > 0) keys.put(boxKey(box, prefix));
                    numbers.put(box);
                }
            }
        } else {
            int total = Math.max(0, root.optInt("totalBox", 0));
            HashSet<Integer> scanned = toIntSet(root.optJSONArray("scannedBoxes"));
            for (int box = 1; box <= total; box++) {
                if (!scanned.contains(box)) numbers.put(box);
            }
        }
        if (numbers.length() == 0) return 0;
        root.put("deferredForNextDelivery", true);
        root.put("deferredAt", System.currentTimeMillis());
        root.put("deferredBoxKeys", keys);
        root.put("deferredBoxNumbers", numbers);
        setDeliveryBatch(root, firstNumber, firstPlanned, firstPlanned, "pending_delivery");
        // The deferred boxes always get a batch number of at least 2, one above the loaded batch.
        setDeliveryBatch(root, Math.max(2, firstNumber + 1), keys, new JSONArray(), "deferred");
        root.put("activeDeliveryBatchNumber", firstNumber);
        root.put("currentLoadBoxKeys", firstPlanned);
        root.put("currentLoadTotal", Math.max(0, root.optInt("totalBox", 0)));
        root.put("nextLoadStarted", false);
        root.put("currentLoadStartedAt", 0);
        // currentLoadNumber points at the deferred batch, so startNextLoad reopens that same
        // number when a deferred box is scanned.
        root.put("currentLoadNumber", Math.max(2, firstNumber + 1));
        root.put("allScanned", false);
        root.put("status", "deferred");
        root.put("updatedAt", System.currentTimeMillis());
        appendTimeline("defer-next-delivery", "剩余 " + numbers.length() + " 箱下次装车",
                operator, root);
        advanceLoadState(root);
        return numbers.length();
    }

    /**
     * Starts only when the task has deferred boxes, no load is running, and the scanned key is one
     * of the deferred keys. The first scan of a deferred box therefore opens load number N (at
     * least 2), whose planned keys are the deferred keys, with status loading, and makes it the
     * active delivery batch.
     */
    public static void startNextLoad(String qrContent, String operator, org.json.JSONObject root) throws JSONException {
        if (!root.optBoolean("deferredForNextDelivery", false)
                || root.optBoolean("nextLoadStarted", false)
                || !containsString(root.optJSONArray("deferredBoxKeys"), qrContent)) {
            return;
        }
        root.put("nextLoadStarted", true);
        root.put("currentLoadBoxKeys", new JSONArray());
        // The value is at least 1, even when the deferred key list is empty.
        root.put("currentLoadTotal", Math.max(1, root.optJSONArray("deferredBoxKeys").length()));
        root.put("currentLoadStartedAt", System.currentTimeMillis());
        int number = Math.max(2, root.optInt("currentLoadNumber", 1));
        root.put("currentLoadNumber", number);
        setDeliveryBatch(root, number, root.optJSONArray("deferredBoxKeys"),
                new JSONArray(), "loading");
        root.put("activeDeliveryBatchNumber", number);
        appendTimeline("next-load-start", "开始第 " + number + " 次装车", operator, root);
    }

    /**
     * Only acts during a started next load. The key is added once to both the task's current-load
     * list and the active delivery batch. The batch becomes pending_delivery, whatever its
     * previous status, once its scanned keys reach its totalBox.
     */
    public static void markCurrentLoadBox(String key, org.json.JSONObject root) throws JSONException {
        if (!root.optBoolean("nextLoadStarted", false) || key == null || key.length() == 0) return;
        JSONArray scanned = getOrCreateArray("currentLoadBoxKeys", root);
        if (!containsString(scanned, key)) scanned.put(key);
        org.json.JSONObject active = findDeliveryBatch(root,
                root.optInt("activeDeliveryBatchNumber", 0));
        if (active == null) return;
        JSONArray batchKeys = getOrCreateArray("scannedBoxKeys", active);
        if (!containsString(batchKeys, key)) batchKeys.put(key);
        if (batchKeys.length() >= active.optInt("totalBox", 0)) {
            active.put("status", "pending_delivery");
        }
    }

    /**
     * Called by scanBox once every box has been scanned. It drops all deferral data and makes the
     * current load equal to all scanned keys.
     */
    public static void resetLoadState(org.json.JSONObject task) throws JSONException {
        task.put("deferredForNextDelivery", false);
        task.put("deferredBoxKeys", new JSONArray());
        task.put("deferredBoxNumbers", new JSONArray());
        task.put("nextLoadStarted", false);
        task.put("currentLoadTotal", Math.max(0, task.optInt("totalBox", 0)));
        task.put("currentLoadBoxKeys", distinctCopy(task.optJSONArray("scannedBoxKeys")));
    }

    /**
     * The order of steps matters. advanceLoadState runs first so a just-filled load can count as
     * ready. With no ready batch it returns false without changing anything. Otherwise that batch
     * is stamped completed. When the task is not fully scanned, or another delivery batch remains
     * unfinished, the task-level photo and completion fields are cleared for the next batch. The
     * active number then moves to the lowest unfinished batch and the method returns false. Only
     * when everything is done is the task marked completed, returning true.
     */
    public static boolean completeDeliveryBatch(String operator, org.json.JSONObject root) throws JSONException {
        advanceLoadState(root);
        org.json.JSONObject active = findActiveBatch(root);
        if (active == null) return false;
        // Copies the photo fields onto the batch before they are cleared below; without this step
        // the batch would lose its photo state.
        copyPhotoFlags(root);
        long now = System.currentTimeMillis();
        int activeNumber = active.optInt("batchNumber",
                root.optInt("activeDeliveryBatchNumber", 1));
        root.put("deliveryBatchCompleted", true);
        active.put("status", "completed");
        active.put("completed", true);
        active.put("completedAt", now);
        active.put("deliveryOperator", operator == null ? "delivery-check" : operator);
        appendTimeline("delivery-batch-completed", "完成第 " + activeNumber + " 批配送",
                operator, root);
        JSONArray batches = getOrCreateArray("deliveryBatches", root);
        // Starts true only when batches exist; any entry not marked completed sets it false.
        boolean everyBatchDone = batches.length() > 0;
        int nextPending = 0;
        for (int index = 0; index < batches.length(); index++) {
            org.json.JSONObject batch = batches.optJSONObject(index);
            if (batch == null || "completed".equals(batch.optString("status", ""))) continue;
            everyBatchDone = false;
            int number = batch.optInt("batchNumber", 0);
            if (number > 0 && (nextPending == 0 || number < nextPending)) nextPending = number;
        }
        if (!root.optBoolean("allScanned", false) || !everyBatchDone) {
            root.put("completed", false);
            root.put("boxPhotoUploaded", false);
            root.put("envelopePhotoUploaded", false);
            root.put("photoUploaded", false);
            root.put("boxPhotoPending", false);
            root.put("envelopePhotoPending", false);
            root.put("photoPending", false);
            root.put("photoCount", 0);
            root.put("photoStartedAt", 0);
            root.put("photoUploadedAt", "");
            root.put("activeDeliveryBatchNumber", nextPending > 0 ? nextPending : activeNumber);
            root.put("status", root.optBoolean("deferredForNextDelivery", false)
                    ? "deferred" : "pending");
            root.put("updatedAt", now);
            return false;
        }
        root.put("completed", true);
        root.put("status", "completed");
        root.put("completedAt", now);
        root.put("activeDeliveryBatchNumber", activeNumber);
        return true;
    }

    /**
     * Snapshots the task-level photo fields onto the ready delivery batch. Nothing happens when no
     * batch is ready.
     */
    public static void copyPhotoFlags(org.json.JSONObject root) throws JSONException {
        org.json.JSONObject activeBatch = findActiveBatch(root);
        if (activeBatch == null) return;
        activeBatch.put("boxPhotoUploaded", root.optBoolean("boxPhotoUploaded", false));
        activeBatch.put("envelopePhotoUploaded", root.optBoolean("envelopePhotoUploaded", false));
        activeBatch.put("photoUploaded", root.optBoolean("photoUploaded", false));
        activeBatch.put("boxPhotoPending", root.optBoolean("boxPhotoPending", false));
        activeBatch.put("envelopePhotoPending", root.optBoolean("envelopePhotoPending", false));
        activeBatch.put("photoPending", root.optBoolean("photoPending", false));
        activeBatch.put("photoCount", root.optInt("photoCount", 0));
        activeBatch.put("photoUploadedAt", root.optString("photoUploadedAt", ""));
        activeBatch.put("photoStartedAt", root.optLong("photoStartedAt", 0));
    }

    /**
     * Runs scanBox for each request in order against the same root, so later requests see earlier
     * changes. children holds every result, and details holds the last one. json holds the last
     * non-null task. retryCount counts the "success" outcomes. dirty is set once any scan leaves
     * its task fully scanned. An empty list returns a fresh item.
     */
    public static BatchItem scanBoxes(org.json.JSONObject root, java.util.ArrayList<ParsedAddress> requests,
                                      String mode, boolean appendRequested, String operator) {
        BatchItem result = new BatchItem();
        if (requests.isEmpty()) return result;
        for (ParsedAddress request : requests) {
            DeliveryDetails details = scanBox(root, request, mode, appendRequested, operator);
            result.children.add(details);
            result.details = details;
            if (details.json != null) result.json = details.json;
            if ("success".equals(details.orderId)) result.retryCount++;
            else if ("duplicate".equals(details.orderId)) {
                // Duplicate scans are not counted.
            } else if ("customer_complete".equals(details.orderId)) {
                // An already completed customer batch is not counted either.
            }
            result.dirty = result.dirty || details.isPhotoUploaded;
        }
        return result;
    }

    /**
     * Applies one scanned box to the root and reports the outcome through the result's fields.
     * orderId carries the outcome code ("error", "wrong_customer", "duplicate",
     * "customer_complete" or "success") and rut carries the batch key. comuna holds the Chinese
     * message and batchKey the Spanish one. status holds the box number and total the box total.
     * isPhotoUploaded says whether the task is fully scanned, isActive says a new batch was added,
     * and pending gives the loaded key count.
     */
    public static DeliveryDetails scanBox(org.json.JSONObject root, ParsedAddress request, String mode,
                                          boolean appendRequested, String operator) {
        DeliveryDetails result = new DeliveryDetails();
        result.orderId = "error";
        result.rut = "";
        result.address = "";
        result.comuna = "";
        result.batchKey = "";
        if (root == null || request == null) {
            result.comuna = "二维码无效，请扫描贴纸上的箱号二维码。";
            result.batchKey = "QR inválido; escanee el QR de la caja.";
            return result;
        }
        String company = request.company;
        String modeCode = request.mode;
        String orderId = request.orderId;
        String customerKey = request.customerKey;
        // Without a customer key the scan cannot be tied to any task, so it is reported as an
        // invalid QR.
        if (customerKey.length() == 0) {
            result.comuna = "二维码无效，请扫描贴纸上的箱号二维码。";
            result.batchKey = "QR inválido; escanee el QR de la caja.";
            return result;
        }

        try {
            // The QR's own mode code wins when it equals "shipping" or "delivery" exactly.
            // Otherwise the caller's mode is used, defaulting to delivery.
            String activeMode = "shipping".equals(modeCode) ? "shipping"
                    : "delivery".equals(modeCode) ? "delivery"
                    : "shipping".equals(mode) ? "shipping" : "delivery";
            result.status = request.box;
            result.total = request.total;
            // The batch key, for example "A100#5", is stored in result.rut. It is empty only when
            // the order is blank.
            if ((result.rut = buildBatchKey(result.total, orderId)).length() == 0) {
                result.comuna = "二维码缺少批次号。";
                result.batchKey = "El QR no contiene el lote.";
                return result;
            }

            org.json.JSONArray history = root.optJSONArray("history");
            if (history == null) {
                history = new org.json.JSONArray();
                root.put("history", history);
            }
            org.json.JSONObject active = root.optJSONObject("active");
            // The active task is normalised first, so that customerKey and the id fields exist
            // before matching.
            if (active != null) normalizeTask(activeMode, operator, active);
            String taskId = request.taskId;
            boolean explicitTaskId = request.explicitTaskId;
            // A task switch is needed when there is no active task, the active task belongs to
            // another customer or task id, or it is in the other mode.
            if (active == null || !matchesTask(active, customerKey, taskId, explicitTaskId)
                    || !normalizeMode(activeMode).equals(modeOf(active))) {
                if (active != null) {
                    boolean activeMatches = matchesTask(active, customerKey, taskId, explicitTaskId);
                    String rut = request.rut;
                    // Switching is allowed when the active task only differs in mode, or when
                    // history holds an open task for this customer key or for the raw rut.
                    boolean canSwitch = activeMatches
                            || containsMatchingTask(history, customerKey, taskId,
                            activeMode, explicitTaskId)
                            || (rut.length() > 0 && containsMatchingTask(
                            history, rut, taskId, activeMode, explicitTaskId));
                    // The scan is refused only when appending was not requested, the active task
                    // is unfinished, and no switch is allowed. It is logged as "wrong" in the
                    // recent scans and history is left unchanged.
                    if (!appendRequested && !isAllBoxesScanned(active) && !canSwitch) {
                        appendRecentScan(active, result.status, result.total, "wrong",
                                company.length() > 0 ? company : rut);
                        result.orderId = "wrong_customer";
                        result.json = active;
                        result.comuna = "⚠ 客户不一致，不计入已扫。";
                        result.batchKey = "⚠ Cliente incorrecto; no se suma.";
                        return result;
                    }
                    // A deep copy (via a toString round trip) is archived. History keeps at most
                    // 30 tasks, dropping the oldest first.
                    history.put(new org.json.JSONObject(active.toString()));
                    while (history.length() > 30) history.remove(0);
                    root.put("active", org.json.JSONObject.NULL);
                    active = null;
                }
                if (active == null) {
                    org.json.JSONObject completedMatch = null;
                    // Searches history from newest to oldest for a completed task whose batch for
                    // this key is already full, then checks lastCompleted. On a hit, the QR data
                    // is merged into that task, the completion result is returned, and "active"
                    // stays cleared.
                    for (int index = history.length() - 1; index >= 0; index--) {
                        org.json.JSONObject item = history.optJSONObject(index);
                        if (isCompletedBatchFor(item, request.customerKey,
                                result.rut, request.taskId, activeMode, request.explicitTaskId)) {
                            completedMatch = item;
                            break;
                        }
                    }
                    if (completedMatch == null
                            && isCompletedBatchFor(root.optJSONObject("lastCompleted"),
                            request.customerKey, result.rut, request.taskId,
                            activeMode, request.explicitTaskId)) {
                        completedMatch = root.optJSONObject("lastCompleted");
                    }
                    if (completedMatch != null) {
                        applyQrData(completedMatch, request);
                        setCompletionResult(completedMatch, result);
                        return result;
                    }
                    // Reuse an open task from history (or the last completed one) before creating a new task.
                    org.json.JSONObject matchedTask = mergeMatchingTasks(history,
                            request.customerKey, request.taskId, activeMode, operator,
                            request.explicitTaskId);
                    // When no open task is found in history, lastCompleted is reused as a copy if
                    // it is still an open match, and it is then cleared from the root.
                    if (matchedTask == null) {
                        org.json.JSONObject last = root.optJSONObject("lastCompleted");
                        if (last != null && isOpenMatch(last, customerKey, taskId,
                                activeMode, explicitTaskId)) {
                            matchedTask = new org.json.JSONObject(last.toString());
                            root.put("lastCompleted", org.json.JSONObject.NULL);
                        }
                    }
                    active = matchedTask == null ? createTask(request, activeMode,
                            result.total, operator) : matchedTask;
                    normalizeTask(activeMode, operator, active);
                    // The reused task may already hold this batch fully scanned. In that case it
                    // becomes active and the scan is answered as a completed batch.
                    org.json.JSONObject matchedBatch = findBatchByKey(result.rut, active);
                    if (matchedBatch != null && isFullBoxSet(
                            matchedBatch.optJSONArray("scannedBoxes"), result.total)) {
                        root.put("active", active);
                        setCompletionResult(active, result);
                        return result;
                    }
                    // A reused or new task without this batch gets it now, and isActive records
                    // that a batch was added.
                    if (matchedBatch == null) {
                        result.isActive = true;
                        addBatch(active, orderId, result.rut, result.total);
                    }
                    applyQrData(active, request);
                    root.put("active", active);
                }
            } else {
                // On the same-task path, an explicit task id is bound only when the task has none,
                // and QR data is merged before the batch lookup.
                bindTaskId(taskId, active);
                applyQrData(active, request);
                org.json.JSONObject matchedBatch = findBatchByKey(result.rut, active);
                if (matchedBatch != null && isFullBoxSet(
                        matchedBatch.optJSONArray("scannedBoxes"), result.total)) {
                    setCompletionResult(active, result);
                    return result;
                }
                result.isActive = matchedBatch == null;
                if (result.isActive) {
                    addBatch(active, orderId, result.rut, result.total);
                }
            }
            normalizeTask(activeMode, operator, active);
            // newBatchCount counts how many batches have been added to this task by scans.
            if (result.isActive) active.put("newBatchCount", active.optInt("newBatchCount", 0) + 1);

            org.json.JSONArray scannedKeys = getOrCreateArray("scannedBoxKeys", active);
            // The key is built from the box and the batch key, for example "A100#5|3". Box 3 of
            // "A100#5" and box 3 of "A100#6" are therefore different keys.
            String currentBoxKey = boxKey(result.status, result.rut);
            // A repeated key counts as a duplicate. Only the duplicate counter and the recent
            // scans change, and no box is added.
            if (containsString(scannedKeys, currentBoxKey)) {
                active.put("duplicateScanCount", active.optInt("duplicateScanCount", 0) + 1);
                appendRecentScan(active, result.status, result.total, "duplicate", "");
                result.orderId = "duplicate";
                result.json = active;
                result.comuna = "重复扫描，不增加箱数。";
                result.batchKey = "Escaneo repetido; no se suma la caja.";
                return result;
            }
            // Runs before the box is recorded, so scanning a deferred box opens the next load that
            // this box then belongs to.
            startNextLoad(currentBoxKey, operator, active);
            // The task-level list gets the box here; the next normalizeTask call rebuilds that
            // list from the batches.
            org.json.JSONArray batchBoxes = getOrCreateArray("scannedBoxes", active);
            batchBoxes.put(result.status);
            scannedKeys.put(currentBoxKey);
            int mergedStatus = result.status;
            org.json.JSONObject mergedBatch = findBatchByKey(result.rut, active);
            // The per-batch list is what isAllBoxesScanned and normalizeTask read. containsInt
            // keeps a repeated number out of it, because isFullBoxSet rejects lists with repeats.
            if (mergedBatch != null) {
                org.json.JSONArray boxes = getOrCreateArray("scannedBoxes", mergedBatch);
                if (!containsInt(boxes, mergedStatus)) boxes.put(mergedStatus);
            }
            markCurrentLoadBox(currentBoxKey, active);
            removeDeferredBox(active, result.rut, result.status);
            active.put("lastScanBox", result.status);
            active.put("lastScanTotal", result.total);
            active.put("updatedAt", System.currentTimeMillis());
            appendTimeline("scan-box", "箱号 " + batchBoxes.length() + "/"
                    + active.optInt("totalBox", result.total), operator, active);
            appendRecentScan(active, result.status, result.total, "success", "");
            result.isPhotoUploaded = isAllBoxesScanned(active);
            // During a next load, the pending count is the current load's key count; otherwise it
            // is all scanned keys.
            JSONArray pendingKeys = active.optJSONArray(active.optBoolean("nextLoadStarted", false)
                    ? "currentLoadBoxKeys" : "scannedBoxKeys");
            result.pending = pendingKeys == null ? countLoadBoxes(active) : pendingKeys.length();
            active.put("allScanned", result.isPhotoUploaded);
            // A complete task drops its deferral data and becomes pending. Otherwise its status is
            // deferred when boxes were deferred, and loading when not.
            if (result.isPhotoUploaded) {
                resetLoadState(active);
                active.put("status", "pending");
            } else {
                active.put("status", active.optBoolean("deferredForNextDelivery", false)
                        ? "deferred" : "loading");
            }
            // Stamped only the first time the task becomes complete. addBatch resets the stamp to
            // 0, so adding another order lets it be stamped again.
            if (result.isPhotoUploaded && active.optLong("scanCompletedAt", 0) <= 0) {
                active.put("scanCompletedAt", System.currentTimeMillis());
                appendTimeline("scan-complete", active.optInt("totalBox", result.total)
                                + "/" + active.optInt("totalBox", result.total) + " 箱完整",
                        operator, active);
            }
            advanceLoadState(active);
            root.put("active", active);
            result.orderId = "success";
            result.json = active;
            result.address = describeScannedBoxes(active);
            result.comuna = result.isPhotoUploaded
                    ? "箱号完整，已保存到今日配送。"
                    : "扫描成功，整单还差 " + countRemainingBoxes(active)
                    + " 箱：" + result.address;
            result.batchKey = result.isPhotoUploaded
                    ? "Cajas completas; guardado en Entregas de hoy."
                    : "Escaneo correcto; faltan " + countRemainingBoxes(active)
                    + " cajas: " + result.address;
            return result;
        } catch (Exception ex) {
            String message = ex.getMessage();
            if (message == null || message.length() == 0) message = "未知错误";
            result.comuna = "保存检查结果失败：" + message;
            result.batchKey = "No se pudo guardar el resultado: " + message;
            return result;
        }
    }

    /**
     * Walks history from newest to oldest. The first open match is removed, bound to taskId and
     * becomes the result. Each older open match then has its new batches (copied, by key) and its
     * new scanned keys folded in, and is removed too. Removing at the current index is safe
     * because the loop only visits lower indexes afterwards. Returns null when nothing matches.
     */
    public static org.json.JSONObject mergeMatchingTasks(JSONArray history, String customerKey, String taskId,
                                                         String mode, String operator, boolean explicitTaskId)
            throws JSONException {
        JSONObject merged = null;
        for (int index = history.length() - 1; index >= 0; index--) {
            JSONObject item = history.optJSONObject(index);
            if (!isOpenMatch(item, customerKey, taskId, mode, explicitTaskId)) continue;
            if (merged != null) {
                // Fold an older matching task into the newest one and drop it from history.
                normalizeTask(mode, operator, merged);
                normalizeTask(mode, operator, item);
                JSONArray targetBatches = getOrCreateArray("batches", merged);
                JSONArray sourceBatches = getOrCreateArray("batches", item);
                for (int i = 0; i < sourceBatches.length(); i++) {
                    JSONObject batch = sourceBatches.optJSONObject(i);
                    String batchKey = batch == null ? "" : normalizeRut(batch.optString("batchKey", ""));
                    if (batch != null && batchKey.length() > 0 && findBatchByKey(batchKey, merged) == null) {
                        targetBatches.put(new JSONObject(batch.toString()));
                    }
                }
                JSONArray targetKeys = getOrCreateArray("scannedBoxKeys", merged);
                JSONArray sourceKeys = getOrCreateArray("scannedBoxKeys", item);
                for (int i = 0; i < sourceKeys.length(); i++) {
                    String key = sourceKeys.optString(i, "");
                    if (!containsString(targetKeys, key)) targetKeys.put(key);
                }
                normalizeTask(mode, operator, merged);
                history.remove(index);
                continue;
            }
            normalizeTask(mode, operator, item);
            bindTaskId(taskId, item);
            history.remove(index);
            merged = item;
        }
        return merged;
    }

    /**
     * Blank incoming values are ignored, and an empty stored field simply takes the new value. A
     * different value that is not equal under normalizeKey never replaces the stored one. Instead,
     * the conflict flag is set and the value is added to the alternatives unless an equal one is
     * already there. For example, "Foo Ltda." after "FOO LTDA" changes nothing, while "Bar" flags
     * a conflict.
     */
    public static void mergeField(org.json.JSONObject task, String field, String value,
                                  String conflictField, String alternativesField) throws JSONException {
        String incoming = value == null ? "" : value.trim();
        if (incoming.length() == 0) return;
        String existing = task.optString(field, "").trim();
        if (existing.length() == 0) {
            task.put(field, incoming);
            return;
        }
        if (normalizeKey(existing).equals(normalizeKey(incoming))) return;
        task.put(conflictField, true);
        JSONArray alternatives = task.optJSONArray(alternativesField);
        if (alternatives == null) {
            alternatives = new JSONArray();
            task.put(alternativesField, alternatives);
        }
        for (int i = 0; i < alternatives.length(); i++) {
            if (normalizeKey(alternatives.optString(i, "")).equals(normalizeKey(incoming))) return;
        }
        // At most five differing values are kept.
        if (alternatives.length() < 5) alternatives.put(incoming);
    }

    /**
     * Company, address and comuna go through conflict tracking, while customerKey and rut are
     * filled only when empty. The depot name overwrites the current one on each scan, but the
     * historical depot name is set only the first time.
     */
    public static void applyQrData(org.json.JSONObject task, ParsedAddress request) throws JSONException {
        mergeField(task, "company", request.company, "companyConflict", "companyAlternatives");
        mergeField(task, "address", request.address, "addressConflict", "addressAlternatives");
        mergeField(task, "comuna", request.comuna, "comunaConflict", "comunaAlternatives");
        if (task.optString("customerKey", "").length() == 0) {
            task.put("customerKey", request.customerKey);
        }
        if (task.optString("rut", "").length() == 0) {
            String rut = request.rut;
            if (rut.length() > 0) task.put("rut", rut);
        }
        if (request.explicitTaskId) task.put("explicitTaskId", true);
        String depotName = request.depotName;
        if (depotName.length() > 0) {
            task.put("transportDepotName", depotName);
            task.put("transportDepotSource", "qr");
        }
        if (depotName.length() > 0
                && task.optString("historicalTransportDepotName", "").trim().length() == 0) {
            task.put("historicalTransportDepotName", depotName);
        }
    }

    /**
     * Prefers the delivery batch named by activeDeliveryBatchNumber when it is ready. Otherwise it
     * takes the newest ready batch, searching from the end.
     */
    public static org.json.JSONObject findActiveBatch(org.json.JSONObject root) {
        if (root == null) return null;
        org.json.JSONArray batches = root.optJSONArray("deliveryBatches");
        if (batches == null) return null;
        org.json.JSONObject preferred = findDeliveryBatch(root,
                root.optInt("activeDeliveryBatchNumber", 0));
        if (isReadyForDelivery(preferred)) return preferred;
        for (int index = batches.length() - 1; index >= 0; index--) {
            org.json.JSONObject batch = batches.optJSONObject(index);
            if (isReadyForDelivery(batch)) return batch;
        }
        return null;
    }

    /**
     * Brings a task to the shape the other methods expect. It fills missing defaults and ids,
     * turns old single-order fields into one batch, rebuilds the task-level box list and keys from
     * the batches, and recomputes totals and sticker counts. It is safe to call repeatedly, since
     * each step only fills what is missing or recomputes derived fields; scanBox calls it several
     * times per scan.
     */
    public static void normalizeTask(String mode, String operator, org.json.JSONObject task) throws JSONException {
        if (task == null) return;
        if (task.optString("mode", "").length() == 0) task.put("mode", mode);
        if (task.optString("operator", "").length() == 0) {
            task.put("operator", operator == null ? "delivery-check" : operator);
        }
        // The customer key is derived from the rut or company, and a task with no valid rut falls
        // back to "TASK:" plus its id.
        if (task.optString("customerKey", "").trim().length() == 0) {
            String customerKey = customerKeyFromRut(task.optString("rut", ""),
                    task.optString("company", ""));
            if (customerKey.length() == 0 && normalizeRutDigits(task.optString("rut", "")).length() == 0) {
                String taskId = taskIdOf(task);
                if (taskId.length() > 0) customerKey = "TASK:" + taskId;
            }
            if (customerKey.length() > 0) task.put("customerKey", customerKey);
        }
        // Copies taskId when present. Otherwise it generates "TASK-<customer key>-<millis>", for
        // example "TASK-RUT:12345678-9-<millis>".
        if (task.optString("deliveryTaskId", "").length() == 0) {
            String taskId = task.optString("taskId", "");
            if (taskId.length() == 0) {
                taskId = "TASK-" + normalizeRut(customerKeyOf(task)) + "-"
                        + System.currentTimeMillis();
            }
            task.put("deliveryTaskId", taskId);
            task.put("taskId", taskId);
        }
        getOrCreateArray("scannedBoxes", task);
        getOrCreateArray("scannedBoxKeys", task);
        org.json.JSONArray batches = getOrCreateArray("batches", task);
        // A task with no batches but with an order and a positive total gets one batch built from
        // them. For order "a100", totalBox 3 and scannedBoxes [1,2], the batch has batchId A100,
        // batchKey "A100#3" and scanned [1,2]. Non-numeric old entries become their position plus
        // one.
        if (batches.length() == 0) {
            String orderId = task.optString("batchId", task.optString("orderId", ""));
            int total = Math.max(0, task.optInt("totalBox", 0));
            if (orderId.length() > 0 && total > 0) {
                org.json.JSONObject batch = new org.json.JSONObject();
                batch.put("batchId", normalizeRut(orderId));
                batch.put("batchKey", buildBatchKey(total, orderId));
                batch.put("totalBox", total);
                batch.put("scannedBoxes", new org.json.JSONArray());
                org.json.JSONArray old = task.optJSONArray("scannedBoxes");
                if (old != null) for (int i = 0; i < old.length(); i++) {
                    getOrCreateArray("scannedBoxes", batch).put(old.optInt(i, i + 1));
                }
                batches.put(batch);
            }
        }
        // The task-level scannedBoxes becomes the in-range numbers of every batch, one after
        // another, so box 1 of two orders appears twice. scannedBoxKeys only ever grows here.
        org.json.JSONArray allBoxes = new org.json.JSONArray();
        org.json.JSONArray allBoxKeys = getOrCreateArray("scannedBoxKeys", task);
        int totalFromBatches = 0;
        for (int index = 0; index < batches.length(); index++) {
            org.json.JSONObject batch = batches.optJSONObject(index);
            if (batch == null) continue;
            String boxPrefix = normalizeRut(batch.optString("batchKey", ""));
            int batchTotal = Math.max(0, batch.optInt("totalBox", 0));
            totalFromBatches += batchTotal;
            org.json.JSONArray boxes = getOrCreateArray("scannedBoxes", batch);
            for (int i = 0; i < boxes.length(); i++) {
                int box = boxes.optInt(i, 0);
                if (box > 0 && box <= batchTotal) {
                    allBoxes.put(box);
                    String key = boxKey(box, boxPrefix);
                    if (!containsString(allBoxKeys, key)) allBoxKeys.put(key);
                }
            }
        }
        // totalBox is replaced only when the batches sum to more than 0, capped at MAX_BOXES.
        if (totalFromBatches > 0) {
            task.put("totalBox", Math.min(MAX_BOXES, totalFromBatches));
        }
        task.put("scannedBoxes", allBoxes);
        if (!task.has("taskLocked")) task.put("taskLocked", false);
        String normalizedMode = modeOf(task);
        int actualBoxes = Math.max(0, task.optInt("totalBox", 0));
        int scannedBoxes = 0;
        JSONArray taskBatches = task.optJSONArray("batches");
        // The scanned count for the sticker figures comes from the batches when they exist,
        // otherwise from the task-level list.
        if (taskBatches == null || taskBatches.length() == 0) {
            scannedBoxes = countValidBoxes(task.optJSONArray("scannedBoxes"), actualBoxes);
        } else {
            for (int i = 0; i < taskBatches.length(); i++) {
                org.json.JSONObject item = taskBatches.optJSONObject(i);
                if (item == null) continue;
                int total = Math.max(0, item.optInt("totalBox", 0));
                scannedBoxes += countValidBoxes(item.optJSONArray("scannedBoxes"), total);
            }
        }
        task.put("stickerTotal", stickerCount(actualBoxes, normalizedMode));
        task.put("scannedStickerCount", stickerCount(scannedBoxes, normalizedMode));
        task.put("stickerMultiplier", "shipping".equals(normalizeMode(normalizedMode)) ? 2 : 1);
    }

    /**
     * Entries that are not positive are dropped, and optInt turns non-numeric entries into 0, so
     * they are dropped too.
     */
    public static HashSet<Integer> toIntSet(JSONArray array) {
        HashSet<Integer> result = new HashSet<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            int value = array.optInt(i, 0);
            if (value > 0) result.add(value);
        }
        return result;
    }

    /**
     * Both the raw length and the number of distinct in-range values must equal total. With total
     * 3, [1,2,3] is full, while [1,2,2] and [1,2,3,3] are not.
     */
    public static boolean isFullBoxSet(JSONArray array, int total) {
        if (array == null || total <= 0 || array.length() != total) return false;
        HashSet<Integer> values = toIntSet(array);
        if (values.size() != total) return false;
        for (Integer value : values) {
            if (value == null || value < 1 || value > total) return false;
        }
        return true;
    }

    /**
     * Compares each entry's string form exactly; a null array or a null value gives false.
     */
    public static boolean containsString(JSONArray array, String value) {
        if (array == null || value == null) return false;
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i, ""))) return true;
        }
        return false;
    }

    /**
     * During a next load, counts the current load's keys. Otherwise counts the valid task-level
     * box numbers.
     */
    public static int countLoadBoxes(org.json.JSONObject root) {
        if (root.optBoolean("nextLoadStarted", false)) {
            JSONArray current = root.optJSONArray("currentLoadBoxKeys");
            return current == null ? 0 : current.length();
        }
        return countValidBoxes(root.optJSONArray("scannedBoxes"), root.optInt("totalBox", 0));
    }

    /**
     * optJSONArray returns null for a missing field or one that is not an array, so either case is
     * replaced by a new empty array stored on the parent.
     */
    public static JSONArray getOrCreateArray(String field, org.json.JSONObject parent) throws JSONException {
        org.json.JSONArray result = parent.optJSONArray(field);
        if (result == null) { result = new org.json.JSONArray(); parent.put(field, result); }
        return result;
    }

    /**
     * The task id is the QR's task id, or "LOCAL-" plus the customer key without hyphens and the
     * time. For example, "RUT:12345678-9" gives "LOCAL-RUT:123456789-<millis>". The first batch is
     * added through addBatch, which also recomputes totalBox and resets the status fields.
     */
    public static org.json.JSONObject createTask(ParsedAddress request, String mode, int total, String operator) throws JSONException {
        org.json.JSONObject task = new org.json.JSONObject();
        String taskId = normalizeRut(request.taskId);
        String customerKey = request.customerKey;
        if (taskId.length() == 0) taskId = "LOCAL-" + normalizeRut(customerKey).replace("-", "")
                + '-' + System.currentTimeMillis();
        task.put("deliveryTaskId", taskId);
        task.put("taskId", taskId);
        task.put("batchKey", taskId);
        task.put("batchId", request.orderId);
        task.put("orderId", request.orderId);
        task.put("rut", request.rut);
        task.put("customerKey", customerKey);
        task.put("explicitTaskId", request.explicitTaskId);
        task.put("company", request.company);
        task.put("address", request.address);
        task.put("comuna", request.comuna);
        task.put("mode", mode);
        if (request.depotName.length() > 0) {
            task.put("transportDepotName", request.depotName);
            task.put("historicalTransportDepotName", request.depotName);
            task.put("transportDepotSource", "qr");
        }
        task.put("operator", operator == null ? "delivery-check" : operator);
        task.put("totalBox", total);
        task.put("scannedBoxes", new org.json.JSONArray());
        task.put("scannedBoxKeys", new org.json.JSONArray());
        task.put("batches", new org.json.JSONArray());
        task.put("deliveryBatches", new org.json.JSONArray());
        task.put("activeDeliveryBatchNumber", 1);
        task.put("createdAt", System.currentTimeMillis());
        task.put("updatedAt", System.currentTimeMillis());
        task.put("scanStartedAt", System.currentTimeMillis());
        task.put("taskLocked", false);
        task.put("status", "loading");
        task.put("allScanned", false);
        appendTimeline("scan-start", "开始装车扫码", operator, task);
        addBatch(task, request.orderId, buildBatchKey(total, request.orderId), total);
        return task;
    }

    /**
     * Events get an ISO-8601 time with offset, in the default time zone. Their id joins type, time
     * and summary, and the timeline keeps the newest 80. A blank type is ignored, and any failure
     * inside is swallowed, so the event is simply not recorded.
     */
    public static void appendTimeline(String type, String summary, String operator, org.json.JSONObject task) {
        if (type.trim().length() == 0) return;
        try {
            JSONArray timeline = task.optJSONArray("timeline");
            if (timeline == null) {
                timeline = new JSONArray();
                task.put("timeline", timeline);
            }
            java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", java.util.Locale.US);
            String at = iso.format(new java.util.Date());
            org.json.JSONObject event = new org.json.JSONObject();
            event.put("id", type + "|" + at + "|" + (summary == null ? "" : summary));
            event.put("type", type);
            event.put("at", at);
            event.put("operator", operator == null ? "delivery-check" : operator);
            event.put("note", summary == null ? "" : summary);
            timeline.put(event);
            while (timeline.length() > 80) timeline.remove(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the list from the newest four existing entries plus the new one, so at most
     * MAX_RECENT_SCANS remain. Entries that are not objects are dropped.
     */
    public static void appendRecentScan(org.json.JSONObject task, int status, int total,
                                        String kind, String detail) throws JSONException {
        org.json.JSONArray source = task.optJSONArray("recentScans");
        org.json.JSONArray kept = new org.json.JSONArray();
        if (source != null) for (int index = Math.max(0, source.length() - (MAX_RECENT_SCANS - 1));
                                 index < source.length(); index++) {
            if (source.optJSONObject(index) != null) kept.put(source.optJSONObject(index));
        }
        org.json.JSONObject item = new org.json.JSONObject();
        item.put("box", status); item.put("total", total); item.put("status", kind);
        item.put("detail", detail == null ? "" : detail);
        item.put("at", System.currentTimeMillis());
        kept.put(item); task.put("recentScans", kept);
    }

    /**
     * Does nothing when the key already exists. Otherwise it appends the batch, sets totalBox to
     * the sum of all batch totals capped at MAX_BOXES, and resets the task to loading with
     * scanCompletedAt cleared.
     */
    public static void addBatch(org.json.JSONObject task, String orderId, String batchKey, int total) throws JSONException {
        if (findBatchByKey(batchKey, task) != null) return;
        org.json.JSONObject batch = new org.json.JSONObject();
        batch.put("batchId", normalizeRut(orderId));
        batch.put("batchKey", normalizeRut(batchKey));
        batch.put("totalBox", Math.max(0, total));
        batch.put("scannedBoxes", new org.json.JSONArray());
        getOrCreateArray("batches", task).put(batch);
        int sum = 0; org.json.JSONArray batches = task.optJSONArray("batches");
        for (int i = 0; i < batches.length(); i++) sum += Math.max(0, batches.optJSONObject(i) == null ? 0 : batches.optJSONObject(i).optInt("totalBox", 0));
        task.put("totalBox", Math.min(MAX_BOXES, sum));
        task.put("allScanned", false);
        task.put("status", "loading");
        task.put("scanCompletedAt", 0);
    }

    /**
     * Without batches, the task-level list must be full. With batches, every batch must be present
     * and full, and their totals must add up to the task's totalBox, or to the sum when totalBox
     * is absent. Since totalBox is capped at MAX_BOXES, batch totals summing past it (for example
     * 300 + 300 against 500) make this false.
     */
    public static boolean isAllBoxesScanned(org.json.JSONObject task) {
        if (task == null) return false;
        org.json.JSONArray batches = task.optJSONArray("batches");
        if (batches == null || batches.length() <= 0) {
            return isFullBoxSet(task.optJSONArray("scannedBoxes"), task.optInt("totalBox", 0));
        }
        int totalBoxes = 0;
        for (int index = 0; index < batches.length(); index++) {
            org.json.JSONObject batch = batches.optJSONObject(index);
            if (batch == null) return false;
            int batchTotal = Math.max(0, batch.optInt("totalBox", 0));
            totalBoxes += batchTotal;
            if (!isFullBoxSet(batch.optJSONArray("scannedBoxes"), batchTotal)) return false;
        }
        return totalBoxes > 0 && totalBoxes == task.optInt("totalBox", totalBoxes);
    }

    /**
     * Box numbers below 1 become 1: batch "a100#5" with box 3 gives "A100#5|3".
     */
    public static String boxKey(int status, String batchRaw) {
        return normalizeRut(batchRaw) + '|' + Math.max(1, status);
    }

    /**
     * Matches a keyword at the start of the text or after a character that is not a letter or
     * digit, then an optional ':' or '='. It captures up to 40 id characters, and the single
     * letter O also counts as a keyword.
     */
    public static final java.util.regex.Pattern ORDER_PATTERN =
            java.util.regex.Pattern.compile("(?i)(?:^|[^A-Z0-9])(?:ORDERID|ORDER|订单|单号|PACK|ORDEN|包|O)\\s*[:=]?\\s*([A-Za-z0-9_-]{1,40})");
    /**
     * Captures 8 to 16 digits, dots, hyphens and the letters K, B, O or I. normalizeRutDigits
     * later maps those letters and checks the shape.
     */
    public static final java.util.regex.Pattern RUT_PATTERN =
            java.util.regex.Pattern.compile("(?i)(?:^|[^A-Z0-9])(?:RUT|税号|R)\\s*[:=]?\\s*([0-9.\\-KkBOoIi]{8,16})");
    /**
     * Needs a box keyword before the pair, which is separated by '/', '-' or an em dash, for
     * example "BOX 2/5" or "B3-7".
     */
    public static final java.util.regex.Pattern BOX_PATTERN =
            java.util.regex.Pattern.compile("(?i)(?:BOX|箱号|PACK|箱|包|B)\\s*[:=]?\\s*(\\d+)\\s*[\\/\\-—]\\s*(\\d+)");
    /**
     * The lookarounds stop the pair from starting or ending inside a longer digit run.
     */
    public static final java.util.regex.Pattern BOX_RANGE_PATTERN =
            java.util.regex.Pattern.compile("(?<!\\d)(\\d+)\\s*[\\/\\-—]\\s*(\\d+)(?!\\d)");
    /**
     * The whole string must be "n/m", with spaces allowed only around the slash.
     */
    public static final java.util.regex.Pattern SLASH_RANGE_PATTERN =
            java.util.regex.Pattern.compile("^(\\d+)\\s*/\\s*(\\d+)$");
    /**
     * Accepts an optional "ORDER:" prefix followed by a letter and 4 to 40 more id characters, in
     * any case.
     */
    public static final java.util.regex.Pattern SIMPLE_ORDER_PATTERN =
            java.util.regex.Pattern.compile("^(?:ORDER:)?([A-Za-z][A-Za-z0-9_-]{4,40})$", java.util.regex.Pattern.CASE_INSENSITIVE);
}
