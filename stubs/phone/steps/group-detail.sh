#!/bin/sh
# J15, J17-J20 on the phone. Makes test data (REST with the master key): Alice (verified,
# password secret1), Bob and Carol, a group "Goa <n>" of the three (weight 1 each), Dinner 100 paid
# by Alice split 1:1:2 and a transfer of 20 from Bob to Alice; then prints the steps for Alice:
#   sh stubs/phone/steps/group-detail.sh > /tmp/gd.txt && mvn -B -q test -Dtest=Phone \
#     -Dsurefire.failIfNoSpecifiedTests=false -Dsteps=/tmp/gd.txt
set -e
S=https://localhost:28443/parse
H='-H X-Parse-Application-Id:costsplit-app -H X-Parse-Master-Key:costsplit-master-key -H Content-Type:application/json'
run=$(date +%s%N)
post() { curl -sk $H -X POST "$S/$1" -d "$2" | sed 's/.*"objectId":"\([^"]*\)".*/\1/'; }
user() { post users "{\"username\":\"$1$run@example.com\",\"email\":\"$1$run@example.com\",\"password\":\"$3\",\"name\":\"$2\",\"ACL\":{\"*\":{\"read\":true,\"write\":true}}}"; }
ptr() { echo "{\"__type\":\"Pointer\",\"className\":\"$1\",\"objectId\":\"$2\"}"; }
a=$(user alice Alice secret1); b=$(user bob Bob 222222); c=$(user carol Carol 222222)
curl -sk $H -X PUT "$S/users/$a" -d '{"emailVerified":true}' >/dev/null
g=$(post classes/groups "{\"name\":\"Goa $((run % 1000000))\",\"currency\":\"INR\",\"is_sharing\":true,\"share_code\":$((run % 900000 + 100000)),\"user_id\":$(ptr _User $a)}")
for u in $a $b $c; do post classes/group_members "{\"group_id\":$(ptr groups $g),\"user_id\":$(ptr _User $u),\"weight\":1,\"is_notification\":true,\"is_user_visible\":true}" >/dev/null; done
now=$(date -u +%Y-%m-%dT%H:%M:%S.000Z)
post classes/payments "{\"group_id\":$(ptr groups $g),\"pay_by_id\":$(ptr _User $a),\"added_by\":$(ptr _User $a),\"description\":\"Dinner\",\"amount\":100,\"date\":{\"__type\":\"Date\",\"iso\":\"$now\"},\"weight\":[{\"id\":\"$a\",\"weight\":1},{\"id\":\"$b\",\"weight\":1},{\"id\":\"$c\",\"weight\":2}]}" >/dev/null
post classes/payments "{\"group_id\":$(ptr groups $g),\"pay_by_id\":$(ptr _User $b),\"get_by_id\":$(ptr _User $a),\"added_by\":$(ptr _User $b),\"description\":\"Repay\",\"amount\":20,\"date\":{\"__type\":\"Date\",\"iso\":\"2020-03-05T10:00:00.000Z\"}}" >/dev/null
cat <<STEPS
tap txtSkip
type edtEmail alice$run@example.com
type edtPassword secret1
tap btnLogin
tap-row recyclerGroupList 0
wait 3
tap nav_home
wait 3
tap imgSendMsgNav
tap switchNotification
tap txtLabelMemberName
wait 2
type edtExpensePurpose Taxi
type edtHowMuch 60
tap btnAddExp
wait 4
tap nav_expenses
wait 2
tap-row recyclerViewExpenseList 1
wait 3
menu action_delete
tap txt_yes
wait 4
longtap-row recyclerViewExpenseList 0
tap txt_yes
wait 4
tap nav_expenses
tap fabMore
tap fabAddTransfer
wait 2
type edtTransferName Cab
type edtHowMuch 50
tap-row spinnerWhoPaid 2
tap-row spinnerWhoReceived 2
tap btnAddTransfer
tap-row spinnerWhoReceived 3
tap btnAddTransfer
wait 3
tap fabMore
tap fabAddExp
wait 2
type edtExpensePurpose Lunch
type edtHowMuch 90
tap-row spinnerWhoPaid 1
tap imgAddWeight
tap btnAddExp
wait 3
tap nav_home
wait 3
STEPS
